/*
 * Checks the admin help, version and reload commands against a default configuration. It edits the
 * config, language and menu files on disk, then confirms that one reload makes all three edits
 * visible. Starting balances are read through newly joined players, because a player who joined
 * earlier keeps the balance they were given.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminHelpReloadTest {

    @TempDir
    File root;

    /**
     * Reads the whole file, replaces every occurrence of `from` and writes the result back. If
     * `from` is missing, the file is written back unchanged, and only a later failing assertion
     * reveals the missed edit.
     */
    private void edit(TestServer test, String path, String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(test.dataFile(path).toPath()));
        test.write(path, text.replace(from, to));
    }

    @Test
    void helpVersionAndReloadOfConfigLanguageAndMenu() throws Exception {
        TestServer test = TestServer.start(root);
        StandInPlayer admin = test.join("Admin", true);
        StandInPlayer steve = test.join("Steve", false);

        assertEquals(List.of("[BeastMcMMORedeem] Admin commands",
                "/beastmcmmoredeem balance <player> - show a balance",
                "/beastmcmmoredeem give|take|set <player> <amount> [-s] [--confirm] - change credits",
                "/beastmcmmoredeem migrate yaml mysql - copy YAML credits to MySQL",
                "/beastmcmmoredeem reload - reload the files",
                "/beastmcmmoredeem version - show the version"), test.run(admin, "beastmcmmoredeem help"));
        assertEquals(List.of("[BeastMcMMORedeem] You do not have permission to do that."), test.run(steve, "beastmcmmoredeem help"));
        assertEquals(List.of("[BeastMcMMORedeem] BeastMcMMORedeem v1.0.0", "Author: Meltalia"), test.run(admin, "beastmcmmoredeem version"));
        assertEquals(List.of("[BeastMcMMORedeem] Redeem commands",
                "/mcmmoredeem - open the redeem menu",
                "/mcmmoredeem <skill> [amount] - redeem credits into a skill",
                "/mcmmoredeem credits [player] - show credits",
                "/mcmmoredeem send <player> <amount> - send credits",
                "/mcmmocredits [player] - show credits"), test.run(steve, "mcmmoredeem help"));

        // All three files are edited before a single reload, so the next assertions prove that the
        // one reload picked up the config, the language and the menu changes together.
        edit(test, "config.yml", "StartingBalance: 0", "StartingBalance: 9");
        edit(test, "Lang/en-US.yml", "You have <white>%credits%</white> mcMMO credits.", "Balance: %credits%");
        edit(test, "Menus/redeem-menu.yml", "<aqua><bold>Guide", "<aqua><bold>Handbook");
        assertEquals(List.of("[BeastMcMMORedeem] Configuration, language and menus reloaded."), test.run(admin, "beastmcmmoredeem reload"));
        // Alex joins only after the reload, so Alex is granted the new starting balance of 9. The
        // edited language line "Balance: %credits%" formats the reply.
        assertEquals(List.of("[BeastMcMMORedeem] Balance: 9"), test.run(test.join("Alex", false), "mcmmocredits"));
        test.run(steve, "mcmmoredeem");
        // Two ticks pass before the menu view is read. Only the line for slot 4 is kept, and it
        // must now show the renamed Handbook entry.
        test.server.tick(2);
        assertEquals(List.of("4 BOOK Handbook | Credit redemption |  | Select a skill to continue."),
                test.server.view("Steve").stream().filter(line -> line.startsWith("4 ")).toList());

        // The second edit is reloaded through the redeem command instead of the admin command.
        // Steve is refused; the admin's reload lets the newly joined Bob start with 4.
        edit(test, "config.yml", "StartingBalance: 9", "StartingBalance: 4");
        assertEquals(List.of("[BeastMcMMORedeem] You do not have permission to do that."), test.run(steve, "mcmmoredeem reload"));
        assertEquals(List.of("[BeastMcMMORedeem] Configuration, language and menus reloaded."), test.run(admin, "mcmmoredeem reload"));
        assertEquals(List.of("[BeastMcMMORedeem] Balance: 4"), test.run(test.join("Bob", false), "mcmmocredits"));
        test.stop();
    }
}
