// Stand-in for the Bukkit API: enchantments by key and legacy name (the one the code uses).
package org.bukkit.enchantments;

import java.util.List;

import org.bukkit.NamespacedKey;

public record Enchantment(NamespacedKey key, String name) {
    public static final Enchantment DURABILITY = new Enchantment(NamespacedKey.minecraft("unbreaking"), "DURABILITY");
    private static final List<Enchantment> VALUES = List.of(DURABILITY);

    public static Enchantment getByKey(NamespacedKey key) {
        return VALUES.stream().filter(enchantment -> enchantment.key.equals(key)).findFirst().orElse(null);
    }

    public static Enchantment getByName(String name) {
        return VALUES.stream().filter(enchantment -> enchantment.name.equals(name)).findFirst().orElse(null);
    }
}
