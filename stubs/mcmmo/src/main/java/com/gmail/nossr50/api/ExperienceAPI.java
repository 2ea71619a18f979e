// Stand-in for mcMMO's API (com.gmail.nossr50.api.ExperienceAPI): only the members BeastMcMMORedeem calls,
// with levels and XP kept in memory per player UUID.
package com.gmail.nossr50.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ExperienceAPI {

    private static final List<String> SKILLS = List.of("Acrobatics", "Alchemy", "Archery", "Axes", "Crossbows",
            "Excavation", "Fishing", "Herbalism", "Maces", "Mining", "Repair", "Salvage", "Smelting", "Swords",
            "Taming", "Tridents", "Unarmed", "Woodcutting");
    private static final Map<UUID, Map<String, Integer>> LEVELS = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, Integer>> XP = new ConcurrentHashMap<>();

    private ExperienceAPI() {
    }

    public static boolean isValidSkillType(String skillType) {
        return SKILLS.stream().anyMatch(skill -> skill.equalsIgnoreCase(skillType));
    }

    public static int getLevel(Player player, String skillType) {
        return get(LEVELS, player, skill(skillType));
    }

    public static int getXP(Player player, String skillType) {
        return get(XP, player, skill(skillType));
    }

    public static int getXPToNextLevel(Player player, String skillType) {
        return getXpNeededToLevel(getLevel(player, skillType) + 1, skillType) - getXP(player, skillType);
    }

    /** XP needed to go from level - 1 to level. */
    public static int getXpNeededToLevel(int level, String skillType) {
        skill(skillType);
        // A fixed linear curve (level 1 needs 1020 XP, level 10 needs 1200), whereas mcMMO takes
        // its curve from its experience formula settings.
        return 1000 + 20 * Math.max(0, level);
    }

    public static int getLevelCap(String skillType) {
        String skill = skill(skillType);
        Plugin plugin = Bukkit.getPluginManager().getPlugin("mcMMO");
        int cap = plugin == null ? 0 : plugin.getConfig().getInt("Skills." + skill + ".Level_Cap", 0);
        return cap > 0 ? cap : Integer.MAX_VALUE;
    }

    public static void addModifiedXP(Player player, String skillType, int xp) {
        String skill = skill(skillType);
        int cap = getLevelCap(skill);
        int level = get(LEVELS, player, skill);
        // The raw amount is added with no XP rate or skill modifiers, which mcMMO's addModifiedXP
        // applies.
        long total = (long) get(XP, player, skill) + Math.max(0, xp);
        while (level < cap && total >= getXpNeededToLevel(level + 1, skill)) {
            total -= getXpNeededToLevel(level + 1, skill);
            level++;
        }
        if (level >= cap) {
            total = 0;
        }
        put(LEVELS, player, skill, level);
        put(XP, player, skill, (int) Math.min(Integer.MAX_VALUE, total));
    }

    public static void setLevel(Player player, String skillType, int level) {
        String skill = skill(skillType);
        put(LEVELS, player, skill, Math.max(0, level));
        put(XP, player, skill, 0);
    }

    public static void setXP(Player player, String skillType, int xp) {
        put(XP, player, skill(skillType), Math.max(0, xp));
    }

    private static String skill(String skillType) {
        return SKILLS.stream().filter(skill -> skill.equalsIgnoreCase(skillType)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid skill type: " + skillType));
    }

    private static int get(Map<UUID, Map<String, Integer>> values, Player player, String skill) {
        return values.getOrDefault(player.getUniqueId(), Map.of()).getOrDefault(skill, 0);
    }

    private static void put(Map<UUID, Map<String, Integer>> values, Player player, String skill, int value) {
        values.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()).put(skill, value);
    }
}
