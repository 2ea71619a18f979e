// Stand-in for the Bukkit API: commands by label, alias and "plugin:label".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    // Read and changed by CommandAliasRegistrar through reflection.
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    // An existing label keeps its command; "prefix:label" is always this one.
    public void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH) + ":";
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            knownCommands.put(prefix + label.toLowerCase(Locale.ENGLISH), command);
            knownCommands.putIfAbsent(label.toLowerCase(Locale.ENGLISH), command);
        }
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH));
    }

    // False only when no command has that label.
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command != null) {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        return command != null;
    }

    // A line without a space completes labels.
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String start = commandLine.toLowerCase(Locale.ENGLISH);
            return knownCommands.keySet().stream().filter(label -> label.startsWith(start)).sorted().toList();
        }
        Command command = getCommand(commandLine.substring(0, space));
        return command == null ? List.of()
                : command.tabComplete(sender, commandLine.substring(0, space), commandLine.substring(space + 1).split(" ", -1));
    }
}
