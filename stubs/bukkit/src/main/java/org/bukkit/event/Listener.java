// Stand-in for the Bukkit API: marks classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
