// Stand-in for the Bukkit API: only the members this project's code calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean isOp();

    void setOp(boolean op);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);
}
