/*
 * Checks that configured command aliases start working only 20 ticks after enable or reload. It
 * also checks that help and error messages name the alias in use, and that a reload swaps the old
 * redeem aliases for the new ones.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.standin.StandInConsole;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AliasTest {

    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    @TempDir
    File root;

    /**
     * The admin alias "/bmr" keeps its leading slash in YAML, yet the test later types it as
     * "bmr". The redeem alias list is the only part that changes between calls.
     */
    private static String config(String redeemAliases) {
        return "Settings:\n  Commands:\n    Admin:\n      Aliases: [\"/bmr\", bmradmin]\n    Credits:\n      Aliases: [credits]\n"
                + "    Redeem:\n      Aliases: " + redeemAliases + "\n";
    }

    @Test
    void aliasesWorkTwentyTicksAfterEnableAndReloadAndShowInMessages() throws Exception {
        TestServer test = TestServer.start(root, config("[redeem, rd]"));
        StandInPlayer steve = test.join("Steve", false);
        StandInConsole console = test.console();

        // After 19 ticks the alias is still unknown to the server. One more tick, the 20th, makes
        // it answer.
        test.server.tick(19);
        assertEquals(List.of(UNKNOWN), test.run(steve, "credits"));
        test.server.tick(1);
        assertEquals(List.of("[BeastMcMMORedeem] You have 0 mcMMO credits."), test.run(steve, "credits"));
        // The error names "/bmr", the first admin alias with its slash dropped, not the plugin's
        // command name.
        assertEquals("[BeastMcMMORedeem] Unknown sub-command. Use /bmr help.", test.run(console, "bmradmin nonsense").get(0));
        assertEquals(List.of("[BeastMcMMORedeem] Usage: /credits [player]"), test.run(console, "mcmmocredits help"));
        List<String> help = test.run(steve, "rd help");
        assertEquals("/redeem credits [player] - show credits|/credits [player] - show credits", help.get(3) + "|" + help.get(5));

        test.write("config.yml", config("[redeemit]"));
        test.run(console, "bmr reload");
        // The reload restarts the 20-tick delay: "redeemit" is unknown at tick 19 and works at
        // tick 20. The removed alias "rd" stays unknown.
        test.server.tick(19);
        assertEquals(List.of(UNKNOWN), test.run(steve, "redeemit credits"));
        test.server.tick(1);
        assertEquals(List.of("[BeastMcMMORedeem] You have 0 mcMMO credits."), test.run(steve, "redeemit credits"));
        assertEquals(List.of(UNKNOWN), test.run(steve, "rd credits"));
        assertEquals("[BeastMcMMORedeem] Invalid arguments. Use /redeemit help.", test.run(steve, "redeemit a b c").get(0));
        test.stop();
    }
}
