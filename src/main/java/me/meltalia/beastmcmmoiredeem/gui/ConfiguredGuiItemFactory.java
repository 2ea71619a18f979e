/*
 * Turns a menu config path into a ready GUI ItemStack. Each option is read under that path through
 * GuiMenuConfig, with caller-supplied material, name and lore used when keys are missing. The
 * replacements argument holds key/value placeholder pairs, substituted into material names, text
 * and skull fields. build settles material, amount and durability first, then fills the ItemMeta
 * and stores it. Stack-level NBT steps for skull textures and custom data run last. Bad entries
 * for flags, enchantments and attributes are logged as warnings and skipped, so one typo never
 * stops the item from being built.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import me.meltalia.beastlib.lib.boostedyaml.block.implementation.Section;
import me.meltalia.beastlib.lib.nbtapi.NBT;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteItemNBT;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteNBT;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.utils.Messages;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps no state besides the plugin and the menu reader, so every build call reads the current
 * config values.
 */
final class ConfiguredGuiItemFactory {

    private final BeastMcMMORedeemPlugin pl;
    private final GuiMenuConfig menu;

    ConfiguredGuiItemFactory(BeastMcMMORedeemPlugin pl, GuiMenuConfig menu) {
        this.pl = pl;
        this.menu = menu;
    }

    /**
     * The material comes from Material, or else ItemName, after placeholder substitution. Names
     * that cannot be resolved fall back to fallbackMaterial and then to BARRIER.
     */
    @SuppressWarnings("deprecation")
    ItemStack build(String path, Player viewer, String fallbackMaterial, String fallbackName, List<String> fallbackLore, String... replacements) {
        Material material = material(menu.applyPlaceholders(
                firstString(fallbackMaterial, path + ".Material", path + ".ItemName"),
                replacements), fallbackMaterial);

        // Amount is clamped to 1..64; e.g. 0 becomes 1 and 100 becomes 64.
        int amount = Math.max(1, Math.min(64, menu.integer(path + ".Amount", 1)));
        ItemStack itemStack = new ItemStack(material, amount);
        setDurability(itemStack, path);
        ItemMeta meta = itemStack.getItemMeta();
        // Without an ItemMeta, the name, lore and every other meta option are skipped, but the two
        // stack-level steps still run.
        if (meta == null) {
            applySkullTexture(itemStack, viewer, path, replacements);
            applyCustomData(itemStack, path);
            return itemStack;
        }

        // DisplayName wins over Name. If neither key exists, fallbackName is used, and a null
        // result leaves the item's default name.
        String displayName = firstString(fallbackName, path + ".DisplayName", path + ".Name");
        if (displayName != null) {
            meta.setDisplayName(format(displayName, replacements));
        }

        // The first lore key that exists is used even when it holds an empty list, so an empty
        // entry there hides the fallback lore. %skill_lore% lines are expanded before formatting.
        List<String> lore = firstLore(fallbackLore, path + ".DisplayLores", path + ".Lores", path + ".Lore", path + ".DisplayLore");
        meta.setLore(formatList(lore, replacements));

        applyCustomModelData(meta, path);
        applyItemModelData(meta, path);
        applyFlags(meta, path);
        applyEnchants(meta, path);
        applyGlow(meta, path);
        applyUnbreakable(meta, path);
        applyLeatherColor(meta, path);
        applyAttributes(meta, path);
        applySkullOwner(meta, viewer, path, replacements);

        // Meta edits only take effect once written back. The NBT steps come after this write so
        // that storing the meta cannot replace the tags they add.
        itemStack.setItemMeta(meta);
        applySkullTexture(itemStack, viewer, path, replacements);
        applyCustomData(itemStack, path);
        return itemStack;
    }

    /**
     * Tries the configured name, then the fallback, and rejects AIR in both cases. E.g. "stone"
     * resolves to STONE, while an unknown name with an unknown fallback gives BARRIER.
     */
    Material material(String configured, String fallback) {
        Material material = matchMaterial(configured);
        if (material != null && material != Material.AIR) {
            return material;
        }

        Material fallbackMaterial = matchMaterial(fallback);
        return fallbackMaterial != null && fallbackMaterial != Material.AIR
                ? fallbackMaterial
                : Material.BARRIER;
    }

    @SuppressWarnings("deprecation")
    private void setDurability(ItemStack itemStack, String path) {
        // Durability wins over the Data key. Zero or negative values leave the stack as created.
        int durability = menu.integer(path + ".Durability", menu.integer(path + ".Data", 0));
        if (durability > 0) {
            itemStack.setDurability((short) durability);
        }
    }

    private void applyCustomModelData(ItemMeta meta, String path) {
        if (!menu.exists(path + ".CustomModelData")) {
            return;
        }

        // The word CLEAR, in any case, removes existing custom model data instead of setting a
        // number.
        Object rawValue = pl.getMenuConfig().get(path + ".CustomModelData");
        if (rawValue == null || String.valueOf(rawValue).equalsIgnoreCase("CLEAR")) {
            meta.setCustomModelData(null);
            return;
        }

        // Non-numeric text parses to 0 and, like zero or negatives, leaves the meta unchanged.
        int customModelData = menu.integer(path + ".CustomModelData", 0);
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
    }

    private void applyItemModelData(ItemMeta meta, String path) {
        // ItemModelData takes precedence over ItemModel. The text becomes a namespaced key, so
        // "stone" turns into minecraft:stone.
        String itemModel = menu.rawString(path + ".ItemModelData", menu.rawString(path + ".ItemModel", ""));
        if (itemModel == null || itemModel.trim().isEmpty()) {
            return;
        }

        NamespacedKey modelKey = ItemModelReflection.parseModelKey(itemModel);
        // A false result covers both an API without setItemModel and a key that failed to parse.
        // It is logged at FINE level rather than as a warning.
        if (!ItemModelReflection.setItemModel(meta, modelKey)) {
            pl.getLogger().fine("ItemModelData is not supported by this server version: " + itemModel);
        }
    }

    private void applyFlags(ItemMeta meta, String path) {
        List<String> flags = menu.rawStringList(path + ".Flags");
        for (String flagName : flags) {
            try {
                // Names are upper-cased, with dashes and spaces turned into underscores, so "hide
                // attributes" matches HIDE_ATTRIBUTES.
                meta.addItemFlags(ItemFlag.valueOf(normalizeEnum(flagName)));
            } catch (IllegalArgumentException ignored) {
                pl.getLogger().warning("Invalid item flag at " + path + ".Flags: " + flagName);
            }
        }
    }

    private void applyEnchants(ItemMeta meta, String path) {
        for (String enchantLine : menu.rawStringList(path + ".Enchants")) {
            // Each entry is a name then a level, split once on ':', ';' or ','. E.g. "sharpness:3"
            // gives sharpness at level 3, while a missing, non-numeric or below-1 level becomes 1.
            String[] split = enchantLine.split("[:;,]", 2);
            Enchantment enchantment = enchantment(split[0]);
            if (enchantment == null) {
                pl.getLogger().warning("Invalid enchantment at " + path + ".Enchants: " + enchantLine);
                continue;
            }

            int level = 1;
            if (split.length > 1) {
                try {
                    level = Math.max(1, Integer.parseInt(split[1].trim()));
                } catch (NumberFormatException ignored) {
                    level = 1;
                }
            }

            // Passing true lets levels go above the enchantment's normal maximum.
            meta.addEnchant(enchantment, level, true);
        }
    }

    private void applyGlow(ItemMeta meta, String path) {
        if (!menu.bool(path + ".Glow", false)) {
            return;
        }

        // Glow comes from a level-1 DURABILITY enchantment that is hidden. HIDE_ENCHANTS also
        // hides any enchantments from the Enchants list in the tooltip.
        meta.addEnchant(Enchantment.DURABILITY, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }

    private void applyUnbreakable(ItemMeta meta, String path) {
        // Only an explicit key changes the flag, so an absent key keeps the item's default.
        if (menu.exists(path + ".Unbreakable")) {
            meta.setUnbreakable(menu.bool(path + ".Unbreakable", false));
        }
    }

    private void applyLeatherColor(ItemMeta meta, String path) {
        // Only leather armour meta can take a colour. HIDE_DYE is added along with it to hide the
        // dye line in the tooltip.
        if (!(meta instanceof LeatherArmorMeta) || !menu.exists(path + ".LeatherColor")) {
            return;
        }

        Color color = color(menu.rawString(path + ".LeatherColor", ""));
        if (color != null) {
            ((LeatherArmorMeta) meta).setColor(color);
            meta.addItemFlags(ItemFlag.HIDE_DYE);
        }
    }

    private void applyAttributes(ItemMeta meta, String path) {
        String attributesPath = path + ".Attributes";
        Section attributes = menu.section(attributesPath);
        if (attributes == null) {
            return;
        }

        // Each child key describes one modifier. Its Attribute entry, when present, overrides the
        // key as the attribute name, and Operation defaults to ADD_NUMBER when absent or unknown.
        for (Object rawKey : attributes.getKeys()) {
            if (rawKey == null) {
                continue;
            }
            String key = String.valueOf(rawKey);
            String basePath = attributesPath + "." + key;
            Attribute attribute = attribute(menu.rawString(basePath + ".Attribute", key));
            if (attribute == null) {
                pl.getLogger().warning("Invalid attribute at " + basePath + ": " + key);
                continue;
            }

            AttributeModifier.Operation operation = operation(menu.rawString(basePath + ".Operation", "ADD_NUMBER"));
            double amount = menu.decimal(basePath + ".Amount", 0D);
            EquipmentSlot slot = equipmentSlot(menu.rawString(basePath + ".Slot", ""));
            // The UUID is derived from the config path and attribute name, so rebuilding the same
            // item yields the same modifier UUID every time.
            UUID uuid = UUID.nameUUIDFromBytes((basePath + ":" + attribute.name()).getBytes(StandardCharsets.UTF_8));
            // A blank or unknown Slot leaves the modifier without a slot restriction.
            AttributeModifier modifier = slot == null
                    ? new AttributeModifier(uuid, key, amount, operation)
                    : new AttributeModifier(uuid, key, amount, operation, slot);
            meta.addAttributeModifier(attribute, modifier);
        }
    }

    private void applySkullOwner(ItemMeta meta, Player viewer, String path, String... replacements) {
        if (!(meta instanceof SkullMeta)) {
            return;
        }

        String owner = menu.applyPlaceholders(
                menu.rawString(path + ".SkullOwner", menu.rawString(path + ".SkullName", "")),
                replacements);
        // An owner text of %player% (any case) that survives the placeholder pass is swapped for
        // the viewer's name when a viewer is given.
        if ("%player%".equalsIgnoreCase(owner) && viewer != null) {
            owner = viewer.getName();
        }
        if (owner == null || owner.trim().isEmpty()) {
            return;
        }

        OfflinePlayer skullOwner = Bukkit.getOfflinePlayer(owner);
        ((SkullMeta) meta).setOwningPlayer(skullOwner);
    }

    private void applySkullTexture(ItemStack itemStack, Player viewer, String path, String... replacements) {
        // Checks the stack's current meta, so non-skull materials skip texture handling entirely.
        if (!(itemStack.getItemMeta() instanceof SkullMeta)) {
            return;
        }

        String texture = menu.applyPlaceholders(menu.rawString(path + ".SkullTexture", ""), replacements);
        // A texture of %player% with a viewer present writes no texture, leaving the head to
        // whatever owner was already set.
        if ("%player%".equalsIgnoreCase(texture) && viewer != null) {
            return;
        }
        // After placeholders, values of 16 characters or fewer are not written; e.g. a
        // 10-character string is skipped.
        if (texture == null || texture.trim().isEmpty() || texture.length() <= 16) {
            return;
        }

        String textureValue = texture.trim();
        // Builds a SkullOwner compound with a fresh random Id and appends the value under
        // Properties.textures, so each build carries a new profile UUID.
        NBT.modify(itemStack, new Consumer<ReadWriteItemNBT>() {
            @Override
            public void accept(ReadWriteItemNBT nbt) {
                ReadWriteNBT skullOwner = nbt.getOrCreateCompound("SkullOwner");
                skullOwner.setUUID("Id", UUID.randomUUID());
                skullOwner.getOrCreateCompound("Properties")
                        .getCompoundList("textures")
                        .addCompound()
                        .setString("Value", textureValue);
            }
        });
    }

    private void applyCustomData(ItemStack itemStack, String path) {
        // Each CustomData entry is a key:value string written as an NBT string tag. Malformed
        // entries are dropped by setCustomData.
        for (String customData : menu.rawStringList(path + ".CustomData")) {
            ItemModelReflection.setCustomData(itemStack, customData);
        }
    }

    /**
     * Checks the paths in order and returns the text of the first one present. E.g. with only Name
     * set, a DisplayName/Name lookup returns Name's value.
     */
    private String firstString(String fallback, String... paths) {
        for (String path : paths) {
            if (menu.exists(path)) {
                return menu.rawString(path, fallback);
            }
        }
        return fallback;
    }

    private List<String> firstLore(List<String> fallback, String... paths) {
        for (String path : paths) {
            if (menu.exists(path)) {
                return expandLoreShortcuts(menu.rawStringList(path));
            }
        }
        // The fallback is copied, so expansion never touches the caller's list.
        return expandLoreShortcuts(fallback == null ? new ArrayList<>() : new ArrayList<>(fallback));
    }

    private List<String> expandLoreShortcuts(List<String> lines) {
        List<String> expanded = new ArrayList<>();
        if (lines == null) {
            return expanded;
        }

        for (String line : lines) {
            // Only a line that is exactly %skill_lore% (any case) is replaced by every line of
            // Menus.Redeem.SkillLore. A line containing it among other text is kept as is.
            if ("%skill_lore%".equalsIgnoreCase(line)) {
                expanded.addAll(menu.rawStringList("Menus.Redeem.SkillLore"));
                continue;
            }
            expanded.add(line);
        }
        return expanded;
    }

    private List<String> formatList(List<String> lines, String... replacements) {
        List<String> formatted = new ArrayList<>();
        if (lines == null) {
            return formatted;
        }

        for (String line : lines) {
            formatted.add(format(line, replacements));
        }
        return formatted;
    }

    private String format(String value, String... replacements) {
        // Messenger formatting runs before colour translation, and a null line becomes empty
        // instead of failing.
        return Messages.color(pl.getMessenger().format(value == null ? "" : value, replacements));
    }

    private Material matchMaterial(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        Material material = Material.matchMaterial(name);
        if (material != null) {
            return material;
        }
        // The second try upper-cases the name and turns spaces and dashes into underscores, e.g.
        // "light-blue wool" becomes LIGHT_BLUE_WOOL.
        return Material.matchMaterial(name.toUpperCase(Locale.ENGLISH).replace(' ', '_').replace('-', '_'));
    }

    private Enchantment enchantment(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        // Tries the namespaced key first, e.g. "Fire Aspect" becomes minecraft:fire_aspect, then
        // the upper-case name such as FIRE_ASPECT.
        String normalized = name.trim().toLowerCase(Locale.ENGLISH)
                .replace(' ', '_')
                .replace('-', '_');
        Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(normalized));
        if (enchantment != null) {
            return enchantment;
        }
        return Enchantment.getByName(normalized.toUpperCase(Locale.ENGLISH));
    }

    private Attribute attribute(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return Attribute.valueOf(normalizeEnum(name));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private AttributeModifier.Operation operation(String name) {
        if (name == null || name.trim().isEmpty()) {
            return AttributeModifier.Operation.ADD_NUMBER;
        }
        try {
            return AttributeModifier.Operation.valueOf(normalizeEnum(name));
        } catch (IllegalArgumentException ignored) {
            return AttributeModifier.Operation.ADD_NUMBER;
        }
    }

    private EquipmentSlot equipmentSlot(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return EquipmentSlot.valueOf(normalizeEnum(name));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Accepts "r,g,b" or "r:g:b" with each part clamped to 0..255, e.g. "300, 0, 12" gives (255,
     * 0, 12). Otherwise it takes a single decimal integer clamped to 0..0xFFFFFF. Hex text such as
     * #FF0000 fails to parse and yields null.
     */
    private Color color(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        String normalized = value.trim().replace(',', ':');
        String[] rgb = normalized.split(":");
        if (rgb.length == 3) {
            try {
                return Color.fromRGB(
                        clampColor(Integer.parseInt(rgb[0].trim())),
                        clampColor(Integer.parseInt(rgb[1].trim())),
                        clampColor(Integer.parseInt(rgb[2].trim()))
                );
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        try {
            return Color.fromRGB(Math.max(0, Math.min(0xFFFFFF, Integer.parseInt(normalized))));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Shared by the flag, attribute, operation and slot lookups, so config may use lower case,
     * spaces or dashes.
     */
    private String normalizeEnum(String value) {
        return value.trim().toUpperCase(Locale.ENGLISH)
                .replace('-', '_')
                .replace(' ', '_');
    }
}
