/*
 * Checks the plug-in's PlaceholderAPI values after 12 spent credits are recorded for a joined
 * player. Both creditsspent and credits_spent resolve to 12, and an unknown name after the prefix
 * is left as written. The papi parse console command gives the same numbers, with the balance at 0
 * since none was set.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderTest {

    @TempDir
    File root;

    @Test
    void creditsSpentPlaceholderShowsThePlayersNumber() throws Exception {
        TestServer test = TestServer.start(root);
        StandInPlayer steve = test.join("Steve", false);
        test.plugin().getCreditStorage().addCreditsSpent(steve, 12);

        assertEquals("12 12 %beastmcmmoredeem_nothing%",
                PlaceholderAPI.setPlaceholders(steve, "%beastmcmmoredeem_creditsspent% %beastmcmmoredeem_credits_spent% %beastmcmmoredeem_nothing%"));
        // run returns only the lines the console was sent during this command, so exactly one
        // parsed line is expected.
        assertEquals(List.of("Spent: 12, left: 0"), test.run(test.console(), "papi parse Steve Spent: %beastmcmmoredeem_creditsspent%, left: %beastmcmmoredeem_credits%"));
        test.stop();
    }
}
