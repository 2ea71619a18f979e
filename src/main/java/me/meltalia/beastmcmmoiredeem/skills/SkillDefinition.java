/*
 * Fixed catalogue of skills, each pairing a name with a default material name and an integer slot.
 * fromInput turns user-typed text into a constant, and commandNames produces the lowercase names
 * for command use.
 */
package me.meltalia.beastmcmmoiredeem.skills;

import java.util.ArrayList;
import java.util.List;

public enum SkillDefinition {

    ACROBATICS("Acrobatics", "LEATHER_BOOTS", 10),
    ALCHEMY("Alchemy", "POTION", 11),
    ARCHERY("Archery", "BOW", 12),
    AXES("Axes", "DIAMOND_AXE", 13),
    CROSSBOWS("Crossbows", "CROSSBOW", 14),
    EXCAVATION("Excavation", "DIAMOND_SHOVEL", 19),
    FISHING("Fishing", "FISHING_ROD", 20),
    HERBALISM("Herbalism", "FARMLAND", 21),
    MACES("Maces", "MACE", 22),
    MINING("Mining", "DIAMOND_PICKAXE", 23),
    REPAIR("Repair", "ANVIL", 15),
    SWORDS("Swords", "DIAMOND_SWORD", 16),
    TAMING("Taming", "BONE", 24),
    TRIDENTS("Tridents", "TRIDENT", 25),
    UNARMED("Unarmed", "STICK", 29),
    WOODCUTTING("Woodcutting", "OAK_WOOD", 33);

    private final String mcMmoName;
    private final String defaultMaterial;
    private final int slot;

    SkillDefinition(String mcMmoName, String defaultMaterial, int slot) {
        this.mcMmoName = mcMmoName;
        this.defaultMaterial = defaultMaterial;
        this.slot = slot;
    }

    public String getMcMmoName() {
        return mcMmoName;
    }

    /**
     * Returns the same string as getMcMmoName, so config keys and mcMMO names cannot differ for
     * any constant.
     */
    public String getConfigKey() {
        return mcMmoName;
    }

    public String getDefaultMaterial() {
        return defaultMaterial;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * Underscores, hyphens and spaces are stripped from both sides and case is ignored, so
     * "wood-cutting" and "WOOD CUTTING" both resolve to WOODCUTTING. The raw input is also
     * compared against the constant name. Null or unmatched input returns null, and if several
     * constants match, the first in declaration order wins.
     */
    public static SkillDefinition fromInput(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.replace("_", "").replace("-", "").replace(" ", "");
        for (SkillDefinition skill : values()) {
            String skillName = skill.getMcMmoName().replace("_", "").replace("-", "").replace(" ", "");
            if (skillName.equalsIgnoreCase(normalized) || skill.name().equalsIgnoreCase(input)) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, in declaration order, for example "acrobatics", "alchemy",
     * "archery" and so on.
     */
    public static List<String> commandNames() {
        List<String> names = new ArrayList<>();
        for (SkillDefinition skill : values()) {
            names.add(skill.getMcMmoName().toLowerCase());
        }
        return names;
    }
}
