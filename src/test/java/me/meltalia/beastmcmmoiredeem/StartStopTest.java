/*
 * Checks the plug-in's life cycle on the test server. The first test expects enabling to write
 * config.yml, the menu file and the language file, log the enable line, and make the mcmmocredits
 * command and the credits placeholder work. It then expects stopping to save a balance set through
 * the credit storage into Players/<uuid>.yml. The second test names a language file that has no
 * bundled copy and expects messages from the default en-US file, with no file created under the
 * unknown name.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    File root;

    @Test
    void enableWritesDefaultsRegistersEverythingAndStopSavesBalances() throws Exception {
        TestServer test = TestServer.start(root);
        assertTrue(test.plugin().isEnabled());
        assertTrue(test.dataFile("config.yml").isFile());
        assertTrue(test.dataFile("Menus/redeem-menu.yml").isFile());
        assertTrue(test.dataFile("Lang/en-US.yml").isFile());
        assertTrue(TestServer.messages(test.console()).stream().anyMatch(line -> line.contains("Version 1.0.0 has been enabled!")));

        StandInPlayer steve = test.join("Steve", false);
        assertEquals("[BeastMcMMORedeem] You have 0 mcMMO credits.", String.join("|", test.run(steve, "mcmmocredits")));
        test.plugin().getCreditStorage().setCredits(steve, 42);
        assertEquals("42", PlaceholderAPI.setPlaceholders(steve, "%beastmcmmoredeem_credits%"));

        // The player file is read only after stop, so the assertion depends on the balance being
        // written by shutdown at the latest.
        test.stop();
        String saved = new String(Files.readAllBytes(test.dataFile("Players/" + steve.getUniqueId() + ".yml").toPath()));
        assertTrue(saved.contains("Credits: 42"), saved);
    }

    @Test
    void unknownLanguageFileFallsBackToTheBundledDefault() throws Exception {
        // The nested YAML sets Settings.Language.Settings.File to a name for which no bundled
        // resource exists.
        TestServer test = TestServer.start(root, "Settings:\n  Language:\n    Settings:\n      File: xx-XX.yml\n");
        assertEquals("[BeastMcMMORedeem] You have 0 mcMMO credits.", String.join("|", test.run(test.join("Alex", false), "mcmmocredits")));
        assertTrue(!test.dataFile("Lang/xx-XX.yml").exists() && test.dataFile("Lang/en-US.yml").isFile());
        test.stop();
    }
}
