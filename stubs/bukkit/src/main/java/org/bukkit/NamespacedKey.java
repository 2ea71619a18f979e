// Stand-in for the Bukkit API: a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * A record with namespace() and key() accessors, where Bukkit's class has getNamespace() and
 * getKey().
 */
public record NamespacedKey(String namespace, String key) {
    public NamespacedKey {
        if (!valid(namespace, key)) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    // Null when the text is not a valid key; no namespace means "minecraft".
    public static NamespacedKey fromString(String value) {
        String[] parts = value.split(":", -1);
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        return parts.length <= 2 && valid(namespace, key) ? new NamespacedKey(namespace, key) : null;
    }

    private static boolean valid(String namespace, String key) {
        return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+");
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
