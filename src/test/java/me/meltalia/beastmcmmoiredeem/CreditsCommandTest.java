/*
 * Checks balance display through the credits command and the redeem credits sub-command, including
 * permission and console rules. It also checks the send sub-command, including how the receiver's
 * cap limits a transfer, and the answer given when credits are disabled. Each test starts from
 * Steve holding 5 and an admin, Alex, holding none.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditsCommandTest {

    @TempDir
    File root;
    TestServer test;
    StandInPlayer steve;
    StandInPlayer alex;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(root);
        steve = test.join("Steve", false);
        alex = test.join("Alex", true);
        // Alex has the admin flag and is never given credits, so Alex's balance comes only from
        // sends.
        test.plugin().getCreditStorage().setCredits(steve, 5);
    }

    @AfterEach
    void stop() {
        test.stop();
    }

    private void says(CommandSender sender, String line, String expected) {
        assertEquals(List.of("[BeastMcMMORedeem] " + expected), test.run(sender, line), line);
    }

    @Test
    void creditsCommandShowsBalances() {
        says(steve, "mcmmocredits", "You have 5 mcMMO credits.");
        says(steve, "mcmmocredits balance", "You have 5 mcMMO credits.");
        says(alex, "mcmmocredits Steve", "Steve has 5 mcMMO credits.");
        // A player without the admin flag may read only their own balance.
        says(steve, "mcmmocredits Alex", "You do not have permission to do that.");
        says(steve, "mcmmocredits help", "Usage: /mcmmocredits [player]");
        // The console has no balance of its own, so it must name a player.
        says(test.console(), "mcmmocredits", "Please name a player.");
    }

    @Test
    void redeemCreditsShowsBalances() {
        says(steve, "mcmmoredeem credits", "You have 5 mcMMO credits.");
        says(test.console(), "mcmmoredeem credits Steve", "Steve has 5 mcMMO credits.");
        says(steve, "mcmmoredeem credits Alex", "You do not have permission to do that.");
        says(test.console(), "mcmmoredeem credits", "Please name a player.");
    }

    @Test
    void sendMovesCreditsAndAnswersErrors() {
        says(steve, "mcmmoredeem send Alex 3", "You sent 3 credits to Alex.");
        assertEquals("[BeastMcMMORedeem] Steve sent you 3 credits.", TestServer.last(alex));
        says(steve, "mcmmocredits", "You have 2 mcMMO credits.");
        says(alex, "mcmmocredits", "You have 3 mcMMO credits.");
        // Steve holds 5 − 3 = 2, so a send of 4 is refused.
        says(steve, "mcmmoredeem send Alex 4", "You need 4 credits but have 2.");
        says(steve, "mcmmoredeem send Alex two", "Usage: /mcmmoredeem send <player> <amount>");
        says(steve, "mcmmoredeem send Alex", "Usage: /mcmmoredeem send <player> <amount>");
        // The refused sends and usage errors left Alex at 3.
        says(alex, "mcmmocredits", "You have 3 mcMMO credits.");

        // With the cap lowered to 4, Alex at 3 can take only 1. A send of 2 therefore moves 1, and
        // Steve pays 1, dropping from 2 to 1.
        test.plugin().getSettings().set("Settings.Credits.MaxBalance", 4);
        says(steve, "mcmmoredeem send Alex 2", "You sent 1 credits to Alex.");
        says(steve, "mcmmocredits", "You have 1 mcMMO credits.");
        says(alex, "mcmmocredits", "You have 4 mcMMO credits.");
    }

    @Test
    void disabledCreditsAnswerDisabled() {
        // Changed in memory; both credit commands read it on the next call.
        test.plugin().getSettings().set("Settings.Credits.Enabled", false);
        says(steve, "mcmmocredits", "Credits are disabled.");
        says(steve, "mcmmoredeem credits", "Credits are disabled.");
    }
}
