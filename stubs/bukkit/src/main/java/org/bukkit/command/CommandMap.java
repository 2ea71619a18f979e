// Stand-in for the Bukkit API.
package org.bukkit.command;

public interface CommandMap {
    Command getCommand(String name);
}
