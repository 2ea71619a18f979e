/*
 * Checks how credit commands read flags and when a change needs confirmation. The silent flag is
 * renamed -q, the confirm flag is --yes and the threshold is 100. Each test gets a fresh server
 * from @BeforeEach, which @AfterEach stops, so setting changes made through getSettings do not
 * carry over.
 */
package me.meltalia.beastmcmmoiredeem.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.TestServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.standin.StandInConsole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditChangeRulesTest {

    @TempDir
    File root;
    TestServer test;
    BeastMcMMORedeemPlugin pl;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(root, "Settings:\n  Commands:\n    SilentFlag: -q\n    Confirmations:\n      Threshold: 100\n      ConfirmFlag: --yes\n");
        pl = test.plugin();
    }

    @AfterEach
    void stop() {
        test.stop();
    }

    @Test
    void flagsUseTheConfiguredNamesAfterTheStartIndex() {
        // parse looks only from the start index on. "-q" at index 1 is not seen, and "--YES" at
        // index 3 matches --yes regardless of case.
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, new String[] {"add", "-q", "5", "--YES"}, 3);
        assertTrue(flags.isConfirmed() && flags.isValid());
        assertFalse(flags.isSilent());
        // The default names -s and --confirm are not accepted once renamed. They make the flags
        // invalid and are listed in input order, while "-Q" still counts as silent.
        flags = CreditCommandFlags.parse(pl, new String[] {"add", "Steve", "5", "-s", "-Q", "--confirm"}, 3);
        assertTrue(flags.isSilent());
        assertFalse(flags.isConfirmed() || flags.isValid());
        assertEquals("-s, --confirm", flags.invalidFlagsText());
        // Suggestions leave out flags already given and are filtered by the last, partial
        // argument: "" offers what is left and "-" offers both.
        assertEquals(List.of("--yes"), CreditCommandFlags.remainingSuggestions(pl, new String[] {"add", "Steve", "5", "-q", ""}, 3));
        assertEquals(List.of("-q", "--yes"), CreditCommandFlags.remainingSuggestions(pl, new String[] {"reset", "Steve", "-"}, 2));
    }

    /**
     * Asks, as the console and about Steve, without the confirmed flag.
     */
    private boolean allowed(String action, long amount, long before, long after) {
        return pl.getCreditChangeConfirmation().ensureConfirmed(Bukkit.getConsoleSender(), action,
                Bukkit.getOfflinePlayer("Steve"), amount, before, after, false);
    }

    @Test
    void confirmationFromTheThresholdOfAmountOrChange() {
        // With a threshold of 100, a change of 99 passes and 100 is refused with a message naming
        // the confirm flag.
        assertTrue(allowed("give", 99, 0, 99));
        assertFalse(allowed("give", 100, 0, 100));
        List<String> told = ((StandInConsole) Bukkit.getConsoleSender()).messages();
        assertEquals("[BeastMcMMORedeem] To give 100 credits for Steve (0 to 100), add --yes (threshold 100).",
                ChatColor.stripColor(told.get(told.size() - 1)));
        // Setting 150 to 0 is refused even though the amount is 0, because the balance changes by
        // 150. The same call passes when confirmed.
        assertFalse(allowed("set", 0, 150, 0));
        assertTrue(pl.getCreditChangeConfirmation().ensureConfirmed(Bukkit.getConsoleSender(), "set",
                Bukkit.getOfflinePlayer("Steve"), 0, 150, 0, true));
        // With the Take action disabled, "TAKE" goes through, so action names match regardless of
        // case; reset still needs confirming.
        pl.getSettings().set("Settings.Commands.Confirmations.Actions.Take", false);
        assertTrue(allowed("TAKE", 500, 500, 0));
        assertFalse(allowed("reset", 500, 500, 0));
        // A non-numeric threshold acts like 1,000,000: 999,999 passes and 1,000,000 does not.
        pl.getSettings().set("Settings.Commands.Confirmations.Threshold", "many");
        assertTrue(allowed("give", 999_999, 0, 999_999));
        assertFalse(allowed("give", 1_000_000, 0, 1_000_000));
        // A threshold of 0 turns the check off even for Long.MAX_VALUE, and Enabled false turns it
        // off at any threshold.
        pl.getSettings().set("Settings.Commands.Confirmations.Threshold", 0);
        assertTrue(allowed("give", Long.MAX_VALUE, 0, Long.MAX_VALUE));
        pl.getSettings().set("Settings.Commands.Confirmations.Threshold", 100);
        pl.getSettings().set("Settings.Commands.Confirmations.Enabled", false);
        assertTrue(allowed("give", 500, 0, 500));
    }
}
