/*
 * Drives the admin credit commands through the redeem command and the admin command on a server
 * with a 100-credit cap and a confirmation threshold of 50. Each step checks the sender's single
 * reply line, what the target player was told and the stored balance. Every test starts a fresh
 * server in a temporary folder and stops it afterwards. Each test ends by counting the lines of
 * the credits audit log, which grows only for changes that were actually applied.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCreditsTest {

    @TempDir
    File root;
    TestServer test;
    StandInPlayer steve;

    @BeforeEach
    void start() throws Exception {
        // MaxBalance 100 stops adds at 100. The expected replies show that Threshold 50 demands
        // --confirm for an add of 60 but not for one of 40.
        test = TestServer.start(root, "Settings:\n  Credits:\n    MaxBalance: 100\n  Commands:\n    Confirmations:\n      Threshold: 50\n");
        steve = test.join("Steve", false);
    }

    @AfterEach
    void stop() {
        test.stop();
    }

    /**
     * Each command must answer with exactly one prefixed line. The command text is passed as the
     * assertion message, so a failure names the step that broke.
     */
    private void says(CommandSender sender, String line, String expected) {
        assertEquals(List.of("[BeastMcMMORedeem] " + expected), test.run(sender, line), line);
    }

    // what the target was told since the last check ("" for nothing), then the balance it now has
    private void told(String expected, long balance) {
        assertEquals(expected.isEmpty() ? List.of() : List.of("[BeastMcMMORedeem] " + expected), TestServer.messages(steve));
        assertEquals(balance, test.plugin().getCreditStorage().getCredits(steve));
        // Without this clear, the next check would also see every earlier message. A step with no
        // check after it, such as a refused take, therefore shows up in the next check if it told
        // the target anything.
        steve.messages().clear();
    }

    @Test
    void redeemCommandChangesCredits() throws Exception {
        StandInPlayer admin = test.join("Alex", true);
        // Alex joins with the admin flag set; Steve joins without it, and that is why Steve's own
        // attempt near the end is refused.
        says(admin, "mcmmoredeem add Steve 30", "Gave 30 credits to Steve. Balance: 30");
        told("You received 30 credits. Balance: 30", 30);
        // The -s flag applies the change, so the balance goes from 30 to 70, but Steve is told
        // nothing.
        says(admin, "mcmmoredeem add Steve 40 -s", "Gave 40 credits to Steve. Balance: 70");
        told("", 70);
        // An amount of 60 reaches the threshold, so nothing changes until --confirm is added. The
        // prompt already shows the capped result, 70 to 100.
        says(admin, "mcmmoredeem add Steve 60", "To give 60 credits for Steve (70 to 100), add --confirm (threshold 50).");
        told("", 70);
        says(admin, "mcmmoredeem add Steve 60 --confirm", "Gave 60 credits to Steve. Balance: 100");
        told("You received 60 credits. Balance: 100", 100);
        says(admin, "mcmmoredeem remove Steve 10", "Took 10 credits from Steve. Balance: 90");
        told("10 credits were taken from you. Balance: 90", 90);
        says(admin, "mcmmoredeem take Steve 91", "Steve only has 90 credits.");
        // Setting 50 from 90 asks for --confirm but setting 45 does not, so an amount equal to the
        // threshold is enough to trigger the prompt.
        says(admin, "mcmmoredeem set Steve 50", "To set 50 credits for Steve (90 to 50), add --confirm (threshold 50).");
        says(admin, "mcmmoredeem set Steve 45", "Set the credits of Steve to 45.");
        told("Your credits were set to 45.", 45);
        // Upper-case -S silences as well: the balance drops to 0 and no message reaches Steve.
        says(admin, "mcmmoredeem reset Steve -S", "Reset the credits of Steve.");
        told("", 0);
        says(admin, "mcmmoredeem add Steve 5 -x", "Unknown flag: -x. Use -s or --confirm.");
        says(admin, "mcmmoredeem add Steve five", "Usage: /mcmmoredeem add <player> <amount> [-s] [--confirm]");
        says(admin, "mcmmoredeem set", "Usage: /mcmmoredeem set <player> <amount> [-s] [--confirm]");
        says(steve, "mcmmoredeem add Steve 5", "You do not have permission to do that.");
        List<String> audit = Files.readAllLines(test.dataFile("logs/credits-audit.log").toPath());
        // Six lines: add 30, add 40, add 60, remove 10, set 45 and reset. Prompts, the refused
        // take, bad flags, usage errors and the permission error write nothing.
        assertEquals(6, audit.size());
        assertTrue(audit.get(0).endsWith(" action=GIVE target=Steve target_uuid=" + steve.getUniqueId()
                + " amount=30 before=0 after=30 silent=false confirmed=false command=mcmmoredeem"), audit.get(0));
        assertTrue(audit.get(5).contains(" action=RESET target=Steve "), audit.get(5));
    }

    @Test
    void adminCommandChangesCredits() throws Exception {
        // The console gives 120 with a cap of 100. The reply reports the capped balance of 100,
        // while Steve's message names the full 120.
        says(test.console(), "beastmcmmoredeem give Steve 120 --confirm", "Gave 120 credits to Steve. Balance: 100");
        told("You received 120 credits. Balance: 100", 100);
        says(test.console(), "beastmcmmoredeem take Steve 30 -s", "Took 30 credits from Steve. Balance: 70");
        told("", 70);
        // Setting 0 from 70 asks for --confirm although 0 is under the threshold. Setting 40 from
        // 70 goes straight through.
        says(test.console(), "beastmcmmoredeem set Steve 0", "To set 0 credits for Steve (70 to 0), add --confirm (threshold 50).");
        says(test.console(), "beastmcmmoredeem set Steve 40", "Set the credits of Steve to 40.");
        told("Your credits were set to 40.", 40);
        says(test.console(), "beastmcmmoredeem balance Steve", "Steve has 40 mcMMO credits.");
        // Give rejects 0 ("above 0") while set rejects only negatives ("0 or more"), so set
        // accepts zero.
        says(test.console(), "beastmcmmoredeem give Steve 0", "The amount must be a whole number above 0.");
        says(test.console(), "beastmcmmoredeem set Steve -1", "The amount must be a whole number of 0 or more.");
        says(test.console(), "beastmcmmoredeem take Steve 5 -q", "Unknown flag: -q. Use -s or --confirm.");
        says(test.console(), "beastmcmmoredeem give", "Please name a player.");
        says(steve, "beastmcmmoredeem give Steve 5", "You do not have permission to do that.");
        assertEquals(40, test.plugin().getCreditStorage().getCredits(steve));
        // Three lines: give 120, take 30 and set 40. The other commands in this test are refused
        // or only prompt.
        assertEquals(3, Files.readAllLines(test.dataFile("logs/credits-audit.log").toPath()).size());
    }
}
