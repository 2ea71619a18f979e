/*
 * Starts the plugin next to an older BeastLib. The plugin stays enabled, but every command and
 * alias answers only with the update message. The language and menu folders are never created.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FallbackTest {

    @TempDir
    File root;

    @Test
    void oldBeastLibOnlyAnswersTheUpdateMessage() throws Exception {
        // The library declares version 0.9.0, below the 1.0.0 the update message asks for.
        TestServer.preset(root, "oldlib/plugin.yml", "name: BeastLib\nversion: 0.9.0\nmain: me.meltalia.beastlib.BeastLib\n");
        TestServer.preset(root, "plugins/BeastMcMMORedeem/config.yml", "Settings:\n  Commands:\n    Credits:\n      Aliases: [credits]\n");
        TestServer test = TestServer.startWithBeastLib(root, new File(root, "oldlib"));
        // Twenty ticks let the configured "credits" alias register before commands are dispatched.
        test.server.tick(20);
        String update = "[BeastMcMMORedeem] BeastLib 1.0.0 or newer is required. Please update BeastLib.";
        for (String line : List.of("beastmcmmoredeem help", "mcmmocredits", "mcmmoredeem", "credits")) {
            test.server.dispatchCommand(test.console(), line);
            assertEquals(update, TestServer.last(test.console()), line);
        }
        // Four commands gave four answers, so exactly one other message reached the console
        // besides them.
        assertEquals(5, TestServer.messages(test.console()).size());
        assertTrue(test.plugin().isEnabled());
        assertFalse(test.dataFile("Menus").exists());
        assertFalse(test.dataFile("Lang").exists());
        test.stop();
    }
}
