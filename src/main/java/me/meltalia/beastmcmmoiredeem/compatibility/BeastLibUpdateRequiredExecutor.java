/*
 * Acts as executor and tab completer for commands while BeastLib is too old, answering any use
 * with the guard's update message and offering no completions.
 */
package me.meltalia.beastmcmmoiredeem.compatibility;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Answers every command with the BeastLib update message while BeastLib is incompatible.
 */
public class BeastLibUpdateRequiredExecutor implements CommandExecutor, TabCompleter {

    private final BeastLibCompatibilityGuard guard;

    public BeastLibUpdateRequiredExecutor(BeastLibCompatibilityGuard guard) {
        this.guard = guard;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        sender.sendMessage(guard.getUpdateMessage());
        // Returning true stops Bukkit from also sending the command's usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list rather than null stops Bukkit from falling back to player-name
        // suggestions.
        return Collections.emptyList();
    }
}
