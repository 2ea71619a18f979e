// Stand-in for the Bukkit API: permissions granted to one player.
package org.bukkit.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    /**
     * This returns the live map; Bukkit returns a copy.
     */
    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
