package me.meltalia.beastmcmmoiredeem.commands;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Applies configured command aliases to the live Bukkit command map.
 */
public class CommandAliasRegistrar {

    private final BeastMcMMORedeemPlugin pl;

    public CommandAliasRegistrar(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    /**
     * runTaskLater runs on the main thread, 20 ticks later (about one second at 20 TPS).
     */
    public void applyLater(final String commandName, final List<String> rawAliases) {
        new BukkitRunnable() {
            @Override
            public void run() {
                apply(commandName, rawAliases);
            }
        }.runTaskLater(pl, 20L);
    }

    /**
     * Any reflective or map failure is caught and logged as a warning. A non-SimpleCommandMap is
     * skipped without a message.
     */
    public void apply(String commandName, List<String> rawAliases) {
        try {
            CommandMap commandMap = getCommandMap();
            if (!(commandMap instanceof SimpleCommandMap)) {
                return;
            }

            SimpleCommandMap simpleCommandMap = (SimpleCommandMap) commandMap;
            Command command = simpleCommandMap.getCommand(commandName);
            if (command == null) {
                pl.getLogger().warning("Command '" + commandName + "' is missing from the command map.");
                return;
            }

            List<String> aliases = sanitize(commandName, rawAliases);
            command.setAliases(aliases);
            // Once a command is registered, Bukkit's setAliases no longer updates activeAliases,
            // so the field is written directly.
            setActiveAliases(command, aliases);
            refreshKnownCommands(simpleCommandMap, commandName, command, aliases);
        } catch (Exception ex) {
            pl.getLogger().warning("Failed to register aliases for /" + commandName + ": " + ex.getMessage());
        }
    }

    private CommandMap getCommandMap() throws Exception {
        // Looked up on the runtime server class, so this works where the Server interface does not
        // declare getCommandMap.
        Method getCommandMap = pl.getServer().getClass().getMethod("getCommandMap");
        return (CommandMap) getCommandMap.invoke(pl.getServer());
    }

    private void setActiveAliases(Command command, List<String> aliases) throws Exception {
        Field activeAliases = Command.class.getDeclaredField("activeAliases");
        activeAliases.setAccessible(true);
        activeAliases.set(command, new ArrayList<String>(aliases));
    }

    @SuppressWarnings("unchecked")
    private void refreshKnownCommands(SimpleCommandMap commandMap, String commandName, Command command, List<String> aliases) throws Exception {
        Field knownCommands = SimpleCommandMap.class.getDeclaredField("knownCommands");
        knownCommands.setAccessible(true);
        Map<String, Command> known = (Map<String, Command>) knownCommands.get(commandMap);

        String pluginPrefix = pl.getDescription().getName().toLowerCase(Locale.ENGLISH) + ":";
        String normalizedCommand = normalize(commandName);
        // Drops every key bound to this exact Command object except its bare and plugin-prefixed
        // names. Aliases removed from the config stop working.
        Iterator<Map.Entry<String, Command>> iterator = known.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Command> entry = iterator.next();
            String key = entry.getKey().toLowerCase(Locale.ENGLISH);
            if (entry.getValue() == command && !key.equals(normalizedCommand) && !key.equals(pluginPrefix + normalizedCommand)) {
                iterator.remove();
            }
        }

        // put overwrites, so an alias already bound to another command is reassigned to this one.
        for (String alias : aliases) {
            known.put(alias, command);
            known.put(pluginPrefix + alias, command);
        }
    }

    /**
     * Result is normalized, deduplicated in first-seen order, and excludes blanks and the
     * command's own name, including any namespaced form of it. Example for "credits": [" /Redeem
     * ", "redeem", "bmr:credits"] becomes ["redeem"].
     */
    private List<String> sanitize(String commandName, List<String> rawAliases) {
        Set<String> aliases = new LinkedHashSet<String>();
        String normalizedCommand = normalize(commandName);
        if (rawAliases != null) {
            for (String rawAlias : rawAliases) {
                String alias = normalize(rawAlias);
                if (!alias.isEmpty() && !alias.equals(normalizedCommand) && !alias.endsWith(":" + normalizedCommand)) {
                    aliases.add(alias);
                }
            }
        }
        return new ArrayList<String>(aliases);
    }

    private String normalize(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        // Repeated slashes and spaces between them are stripped. Example: "/ /Foo " becomes "foo".
        // A null value becomes "".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized.toLowerCase(Locale.ENGLISH);
    }
}
