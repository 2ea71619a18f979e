// Stand-in for the Bukkit API: the item names the plug-in and its menus use.
package org.bukkit;

import java.util.Locale;

/**
 * Holds only some of Bukkit's materials, so matchMaterial gives null for any other real item name.
 */
public enum Material {
    AIR, BARRIER, STONE, ANVIL, ARROW, BONE, BOOK, BOW, BUCKET, CHEST, CLOCK, COMPASS, CROSSBOW, DIAMOND,
    DIAMOND_AXE, DIAMOND_PICKAXE, DIAMOND_SHOVEL, DIAMOND_SWORD, EMERALD, EMERALD_BLOCK, EXPERIENCE_BOTTLE, FARMLAND,
    FISHING_ROD, GOLD_INGOT, HOPPER, KNOWLEDGE_BOOK, MACE, NAME_TAG, NETHER_STAR, OAK_DOOR, OAK_WOOD, PAPER,
    PLAYER_HEAD, POTION, STICK, SUNFLOWER, TRIDENT, WRITABLE_BOOK,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    GLASS_PANE, WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    BLUE_STAINED_GLASS_PANE, BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE;

    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
