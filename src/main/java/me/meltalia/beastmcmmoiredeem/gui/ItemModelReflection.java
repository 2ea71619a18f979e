/*
 * Wraps item tweaks that depend on the server API. The item model setter is looked up once by
 * reflection when the class loads and is only invoked if present. Custom data is written as an NBT
 * string tag through the NBT API. parseModelKey turns config text into the key that setItemModel
 * expects, and ConfiguredGuiItemFactory calls these helpers while building menu items.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.Consumer;

import me.meltalia.beastlib.lib.nbtapi.NBT;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteItemNBT;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Sets item models through reflection, so servers without ItemMeta#setItemModel are still supported.
 */
final class ItemModelReflection {

    /**
     * Null when the running API lacks setItemModel(NamespacedKey); in that case setItemModel
     * always returns false.
     */
    private static final Method SET_ITEM_MODEL = findSetItemModel();

    private ItemModelReflection() {
    }

    static boolean setItemModel(ItemMeta meta, NamespacedKey modelKey) {
        if (meta == null || modelKey == null || SET_ITEM_MODEL == null) {
            return false;
        }
        try {
            SET_ITEM_MODEL.invoke(meta, modelKey);
            return true;
        } catch (ReflectiveOperationException ignored) {
            // Reflection failures, including exceptions thrown by the setter itself, report false
            // instead of propagating.
            return false;
        }
    }

    static NamespacedKey parseModelKey(String value) {
        if (value == null) {
            return null;
        }
        // Lower-cases the text first. A value without a colon gets the minecraft namespace, e.g.
        // "Custom:Gem" becomes custom:gem, and characters not allowed in a key give null.
        String normalized = value.trim().toLowerCase(Locale.ENGLISH);
        if (normalized.isEmpty()) {
            return null;
        }
        NamespacedKey key = NamespacedKey.fromString(normalized);
        if (key != null) {
            return key;
        }
        try {
            return NamespacedKey.minecraft(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static void setCustomData(ItemStack itemStack, String configValue) {
        if (itemStack == null || configValue == null) {
            return;
        }

        String trimmed = configValue.trim();
        int separator = trimmed.indexOf(':');
        // Needs a colon with text on both sides. Only the first colon splits, so "a:b:c" stores
        // key a with value b:c.
        if (separator <= 0 || separator >= trimmed.length() - 1) {
            return;
        }

        String key = trimmed.substring(0, separator).trim();
        String value = trimmed.substring(separator + 1).trim();
        if (key.isEmpty() || value.isEmpty()) {
            return;
        }

        NBT.modify(itemStack, new Consumer<ReadWriteItemNBT>() {
            @Override
            public void accept(ReadWriteItemNBT nbt) {
                nbt.setString(key, value);
            }
        });
    }

    private static Method findSetItemModel() {
        try {
            return ItemMeta.class.getMethod("setItemModel", NamespacedKey.class);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
