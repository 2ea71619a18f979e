/*
 * Walks a player through the transaction menu for Mining, with a level cap of 25, level 10 and 20
 * credits. It clicks the amount buttons and checks the PAPER summary in slot 22, then goes back to
 * the main menu and cancels from there. Next it redeems 9 credits through the direct command.
 * Finally it turns on experience mode at run time and redeems again, checking levels, XP, credits
 * and spent credits through mcMMO and the credit storage.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import com.gmail.nossr50.api.ExperienceAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionMenuTest {

    @TempDir
    File root;

    /**
     * Reads one slot of Steve's open view, in the "slot text" form.
     */
    private static String view(TestServer test, int slot) {
        return test.server.view("Steve").get(slot);
    }

    /**
     * Each button click is followed by a check of the summary in slot 22.
     */
    private static void assertAmount(TestServer test, int click, String amount) {
        test.server.click("Steve", click);
        assertEquals("22 PAPER " + amount, view(test, 22));
    }

    @Test
    void buttonsAdjustTheAmountAndConfirmRedeems() throws Exception {
        TestServer.preset(root, "plugins/mcMMO/config.yml", "Skills:\n  Mining:\n    Level_Cap: 25\n");
        TestServer test = TestServer.start(root);
        StandInPlayer steve = test.join("Steve", false);
        test.plugin().getCreditStorage().setCredits(steve, 20);
        ExperienceAPI.setLevel(steve, "Mining", 10);
        test.run(steve, "mcmmoredeem");
        test.server.tick(12);
        test.server.click("Steve", 21);
        assertEquals("4 DIAMOND_PICKAXE Mining | Level: 10/25", view(test, 4));
        // In level mode one credit buys one level, so the default amount of 1 leaves 20 - 1 = 19
        // credits and targets level 10 + 1 = 11.
        assertEquals("22 PAPER 1 credits | Balance: 20 | After redeem: 19 | Target level: 11", view(test, 22));
        assertAmount(test, 20, "9 credits | Balance: 20 | After redeem: 11 | Target level: 19");
        // The maximum is the cap minus the level, 25 - 10 = 15. Slot 21 stops at 15, and slot 19
        // leaves the amount at 15 and tells the player the allowed range.
        assertAmount(test, 21, "15 credits | Balance: 20 | After redeem: 5 | Target level: 25");
        assertAmount(test, 19, "15 credits | Balance: 20 | After redeem: 5 | Target level: 25");
        assertEquals("[BeastMcMMORedeem] Choose between 1 and 15 credits for Mining.", TestServer.last(steve));
        assertAmount(test, 23, "14 credits | Balance: 20 | After redeem: 6 | Target level: 24");
        assertAmount(test, 30, "15 credits | Balance: 20 | After redeem: 5 | Target level: 25");
        // Slot 23 takes one away (15 to 14), slot 30 jumps back to the maximum, and slot 32 sets
        // 0, which leaves the balance and the level unchanged.
        assertAmount(test, 32, "0 credits | Balance: 20 | After redeem: 20 | Target level: 10");
        // Slot 36 returns to the main menu, which again needs its animation ticks before the guide
        // shows. Choosing Mining again and then slot 44 cancels the redeem and closes the view.
        test.server.click("Steve", 36);
        test.server.tick(12);
        assertEquals("4 BOOK Guide | Credit redemption |  | Select a skill to continue.", view(test, 4));
        test.server.click("Steve", 21);
        test.server.click("Steve", 44);
        assertEquals("[BeastMcMMORedeem] Redeem for Mining canceled.", TestServer.last(steve));
        assertEquals(List.of(), test.server.view("Steve"));

        // A command with a skill name opens the transaction menu directly, with no main-menu
        // animation to wait for.
        test.run(steve, "mcmmoredeem mining");
        assertAmount(test, 20, "9 credits | Balance: 20 | After redeem: 11 | Target level: 19");
        // Slot 40 confirms the redeem: level 10 + 9 = 19, balance 20 - 9 = 11 and 9 credits spent.
        // A level-up sound plays and the view closes.
        test.server.click("Steve", 40);
        assertEquals("[BeastMcMMORedeem] Redeemed 9 credits into Mining. Credits left: 11", TestServer.last(steve));
        assertEquals("ENTITY_PLAYER_LEVELUP", steve.sounds().get(steve.sounds().size() - 1));
        assertEquals(List.of(), test.server.view("Steve"));
        assertEquals(19, ExperienceAPI.getLevel(steve, "Mining"));
        assertEquals(11, test.plugin().getCreditStorage().getCredits(steve));
        assertEquals(9, test.plugin().getCreditStorage().getCreditsSpent(steve));

        // Settings changed on the live config apply to the next menu without a reload.
        test.plugin().getSettings().set("Settings.Redeem.UseExperienceMode", true);
        test.plugin().getSettings().set("Settings.Redeem.XPPerCredit", 500);
        test.run(steve, "mcmmoredeem mining 2");
        // In experience mode the maximum at slot 30 is the balance, 11, not the level-mode bound
        // of 25 - 19 = 6.
        assertAmount(test, 30, "11 credits | Balance: 11 | After redeem: 0 | Target level: 30");
        assertAmount(test, 24, "3 credits | Balance: 11 | After redeem: 8 | Target level: 22");
        // After confirming 3 credits, the result is read back from mcMMO as level 20 with 100 XP,
        // and the balance is 11 - 3 = 8.
        test.server.click("Steve", 40);
        assertEquals(20, ExperienceAPI.getLevel(steve, "Mining"));
        assertEquals(100, ExperienceAPI.getXP(steve, "Mining"));
        assertEquals(8, test.plugin().getCreditStorage().getCredits(steve));
        test.stop();
    }
}
