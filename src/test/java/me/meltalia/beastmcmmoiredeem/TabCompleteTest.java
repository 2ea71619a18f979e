/*
 * Checks tab completion of beastmcmmoredeem, mcmmoredeem and mcmmocredits for the console, an op
 * and a non-op player. Amount suggestions are set to 5, 50 and 75. Admin joins as op and Steve and
 * Sam as non-ops, so the results show which sender gets which sub-commands and names.
 */
package me.meltalia.beastmcmmoiredeem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabCompleteTest {

    @TempDir
    File root;

    @Test
    void completesSubCommandsSkillsPlayersAmountsAndRemainingFlags() throws Exception {
        TestServer test = TestServer.start(root, "Settings:\n  Commands:\n    AmountSuggestions: [\"5\", \"50\", \"75\"]\n");
        StandInPlayer admin = test.join("Admin", true);
        StandInPlayer steve = test.join("Steve", false);
        test.join("Sam", false);
        CommandSender console = test.console();

        assertEquals(List.of("help", "reload", "version", "balance", "give", "take", "set", "migrate"), test.server.tabComplete(console, "beastmcmmoredeem "));
        // Names are matched by prefix regardless of case: "s" gives Steve and Sam in join order
        // and leaves out Admin.
        assertEquals(List.of("Steve", "Sam"), test.server.tabComplete(console, "beastmcmmoredeem give s"));
        // The typed "5" keeps 5 and 50 and drops 75.
        assertEquals(List.of("5", "50"), test.server.tabComplete(console, "beastmcmmoredeem take Steve 5"));
        assertEquals(List.of("-s", "--confirm"), test.server.tabComplete(console, "beastmcmmoredeem set Steve 5 "));
        // A flag already given in other case, "-S", counts as used, so only --confirm is left.
        // Once both flags are given, nothing is offered.
        assertEquals(List.of("--confirm"), test.server.tabComplete(console, "beastmcmmoredeem set Steve 5 -S "));
        assertEquals(List.of(), test.server.tabComplete(console, "beastmcmmoredeem set Steve 5 -s --confirm "));
        assertEquals(List.of("yaml"), test.server.tabComplete(console, "beastmcmmoredeem migrate "));
        // migrate offers yaml as the first argument, then mysql for a typed "m" in the second.
        assertEquals(List.of("mysql"), test.server.tabComplete(console, "beastmcmmoredeem migrate yaml m"));

        // For a non-op, the first argument mixes the sub-command add with lower-case skill names,
        // all filtered by the typed "a".
        assertEquals(List.of("add", "acrobatics", "alchemy", "archery", "axes"), test.server.tabComplete(steve, "mcmmoredeem a"));
        assertEquals(List.of("5", "50", "75"), test.server.tabComplete(steve, "mcmmoredeem Mining "));
        assertEquals(List.of("Admin"), test.server.tabComplete(steve, "mcmmoredeem send a"));
        assertEquals(List.of("75"), test.server.tabComplete(steve, "mcmmoredeem send Admin 7"));
        // Flags drop out once used, in either order: after --confirm only -s is left. For reset,
        // flags are offered straight after the player name.
        assertEquals(List.of("-s"), test.server.tabComplete(admin, "mcmmoredeem remove Steve 5 --confirm "));
        assertEquals(List.of("--confirm"), test.server.tabComplete(admin, "mcmmoredeem reset Steve -s "));

        // Player names for mcmmocredits go only to the op; the non-op Steve gets an empty list.
        assertEquals(List.of("Steve", "Sam"), test.server.tabComplete(admin, "mcmmocredits S"));
        assertEquals(List.of(), test.server.tabComplete(steve, "mcmmocredits S"));
        test.stop();
    }
}
