// Stand-in for the Bukkit API's item meta implementation: each value kept immutable, so clone() copies the map.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInItemMeta implements ItemMeta {
    private Map<String, Object> values = new HashMap<>();
    private Data data = new Data();

    // LeatherArmorMeta for LEATHER_*, SkullMeta for PLAYER_HEAD, none for AIR.
    public static ItemMeta forType(Material type) {
        if (type == Material.AIR) {
            return null;
        }
        return type.name().startsWith("LEATHER_") ? new Leather() : type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    private void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, T def) {
        return (T) values.getOrDefault(key, def);
    }

    @Override
    public boolean hasDisplayName() {
        return values.containsKey("name");
    }

    @Override
    public String getDisplayName() {
        return get("name", null);
    }

    @Override
    public void setDisplayName(String name) {
        put("name", name);
    }

    @Override
    public boolean hasLore() {
        return !get("lore", List.of()).isEmpty();
    }

    @Override
    public List<String> getLore() {
        List<String> lore = get("lore", null);
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        put("lore", lore == null ? null : List.copyOf(lore));
    }

    @Override
    public void setCustomModelData(Integer data) {
        put("customModelData", data);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Set<ItemFlag> all = new TreeSet<>(get("flags", Set.of()));
        all.addAll(List.of(flags));
        put("flags", all);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is never read, so every level is stored, where Bukkit refuses a
        // level outside the enchantment's range unless that flag is true.
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>(get("enchants", Map.of()));
        put("enchants", enchants);
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        put("unbreakable", unbreakable);
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // A modifier already applied is added again, where Bukkit rejects it with
        // IllegalArgumentException.
        List<Object> attributes = new ArrayList<>(get("attributes", List.of()));
        put("attributes", attributes);
        return attributes.add(List.of(attribute, modifier));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.values = new HashMap<>(values);
            copy.data = new Data();
            copy.data.putAll(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta && meta.getClass() == getClass() && meta.values.equals(values) && meta.data.equals(data);
    }

    @Override
    public int hashCode() {
        return values.hashCode() + data.hashCode();
    }

    private static final class Data extends LinkedHashMap<NamespacedKey, Object> implements PersistentDataContainer {
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // The type argument is ignored here and in get: values are stored and returned as
            // given. Bukkit converts through the type and rejects a stored value of another type.
            put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            return (C) get(key);
        }

        @Override
        public void remove(NamespacedKey key) {
            super.remove(key);
        }
    }

    private static final class Leather extends StandInItemMeta implements LeatherArmorMeta {
        @Override
        public void setColor(Color color) {
            super.put("color", color);
        }
    }

    private static final class Skull extends StandInItemMeta implements SkullMeta {
        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            super.put("owner", owner == null ? null : owner.getUniqueId());
            return true;
        }
    }
}
