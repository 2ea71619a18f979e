/*
 * Checks that clicking a skill in the redeem menu, with the transaction menu turned off, asks for
 * an amount in chat. It then checks that the typed answers are handled privately and never
 * broadcast. Once one answer has been taken, the player's next line is ordinary chat again.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import com.gmail.nossr50.api.ExperienceAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatAssignmentTest {

    @TempDir
    File root;
    TestServer test;
    StandInPlayer steve;

    // opens the redeem menu and clicks a skill (a different one each time: a repeated click is debounced)
    private String prompt(int slot) {
        test.run(steve, "mcmmoredeem");
        // The menu is given ticks to open before the slot is clicked; the prompt is the last
        // message Steve received.
        test.server.tick(12);
        test.server.click("Steve", slot);
        return TestServer.last(steve);
    }

    private String type(String text) {
        test.server.chat("Steve", text);
        test.server.tick(1);
        return TestServer.last(steve);
    }

    @Test
    void typedAmountRedeemsAndIsNotBroadcast() throws Exception {
        // The menu file is preset before start with Transaction disabled, so a skill click leads
        // to a chat prompt instead of a second menu.
        TestServer.preset(root, "plugins/BeastMcMMORedeem/Menus/redeem-menu.yml", "Menus:\n  Transaction:\n    Enabled: false\n");
        test = TestServer.start(root);
        steve = test.join("Steve", false);
        StandInPlayer alex = test.join("Alex", false);
        test.plugin().getCreditStorage().setCredits(steve, 10);
        String p = "[BeastMcMMORedeem] ";
        assertEquals(p + "Type in chat how many credits to redeem into Mining (balance: 10), or 0 to cancel.", prompt(21));
        // The view is empty after the click, so the menu closed when the prompt was sent.
        assertEquals(List.of(), test.server.view("Steve"));
        assertEquals(p + "Redeemed 4 credits into Mining. Credits left: 6", type("4"));
        assertEquals(4, ExperienceAPI.getLevel(steve, "Mining"));
        prompt(13);
        assertEquals(p + "Redeem for Axes canceled.", type("0"));
        prompt(16);
        assertEquals(p + "The number cannot be negative.", type("-2"));
        prompt(12);
        assertEquals(p + "Please enter a valid whole number.", type("lots"));
        // None of the typed answers, valid or not, reached Alex, and only the first redeem changed
        // the balance: 10 − 4 = 6.
        assertEquals(List.of(), TestServer.messages(alex));
        assertEquals(6, test.plugin().getCreditStorage().getCredits(steve));
        // The invalid answer "lots" already ended the pending prompt, so "hello" goes out as
        // normal chat.
        type("hello");
        assertEquals(List.of("<Steve> hello"), TestServer.messages(alex));
        test.stop();
    }
}
