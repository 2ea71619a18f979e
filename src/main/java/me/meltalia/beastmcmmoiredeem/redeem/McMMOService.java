/*
 * Wraps mcMMO's ExperienceAPI to read skill levels and experience and to add or remove credits,
 * turning credits into whole levels or into experience at a configured rate per credit. Before
 * touching the API, the public reads and credit methods check that mcMMO is enabled and the skill
 * is valid. Anything thrown is caught and becomes a zero value or a RedeemResult failure.
 * Skill-note exchange works on a player's total experience, built by summing the per-level
 * requirements up to the current level plus in-level progress. It is written back by walking up
 * levels until the remainder no longer covers the next one.
 */
package me.meltalia.beastmcmmoiredeem.redeem;

import com.gmail.nossr50.api.ExperienceAPI;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class McMMOService {

    private final BeastMcMMORedeemPlugin pl;

    public McMMOService(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public boolean isAvailable() {
        // This is checked on each call rather than cached, so results follow mcMMO being enabled
        // or disabled while the server runs.
        return Bukkit.getPluginManager().isPluginEnabled("mcMMO");
    }

    public boolean isValidSkill(SkillDefinition skill) {
        if (skill == null || !isAvailable()) {
            return false;
        }

        // Any Throwable, including linkage errors from an incompatible mcMMO, counts as an invalid
        // skill.
        try {
            return ExperienceAPI.isValidSkillType(skill.getMcMmoName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns 0 for a missing mcMMO, null arguments or an API failure, so callers cannot tell
     * level 0 apart from a failure.
     */
    public int getLevel(Player player, SkillDefinition skill) {
        if (player == null || skill == null || !isAvailable()) {
            return 0;
        }

        try {
            return ExperienceAPI.getLevel(player, skill.getMcMmoName());
        } catch (Throwable ignored) {
            return 0;
        }
    }


    /**
     * Treated here as progress within the current level; getTotalSkillXp adds the earlier levels
     * to it.
     */
    public int getXp(Player player, SkillDefinition skill) {
        if (player == null || skill == null || !isAvailable()) {
            return 0;
        }

        try {
            return ExperienceAPI.getXP(player, skill.getMcMmoName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public int getXpToNextLevel(Player player, SkillDefinition skill) {
        if (player == null || skill == null || !isAvailable()) {
            return 0;
        }

        try {
            return ExperienceAPI.getXPToNextLevel(player, skill.getMcMmoName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Callers treat a result of 0 or Integer.MAX_VALUE as no cap.
     */
    public int getLevelCap(SkillDefinition skill) {
        if (skill == null || !isAvailable()) {
            return 0;
        }

        try {
            return ExperienceAPI.getLevelCap(skill.getMcMmoName());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Level mode adds one level per credit and refuses the whole amount if it would pass the cap.
     * For example, level 995 with cap 1000 and 10 credits gives an attempted level of 1005 and
     * SKILL_CAP_REACHED, with nothing changed.
     */
    public RedeemResult applyCredits(Player player, SkillDefinition skill, int credits) {
        if (!isAvailable()) {
            return RedeemResult.failure(RedeemResult.Status.MCMMO_UNAVAILABLE, skill);
        }

        if (!isValidSkill(skill)) {
            return RedeemResult.failure(RedeemResult.Status.INVALID_SKILL, skill);
        }

        try {
            if (isExperienceMode()) {
                // safeMultiply caps the product, so 3,000,000 credits at 1,000 XP each gives
                // 2,147,483,647 instead of a wrapped value.
                ExperienceAPI.addModifiedXP(player, skill.getMcMmoName(), safeMultiply(credits, getXpPerCredit()));
                return RedeemResult.success(skill, credits);
            }

            int currentLevel = getLevel(player, skill);
            int cap = getLevelCap(skill);
            int attemptedLevel = currentLevel + credits;
            if (cap > 0 && cap < Integer.MAX_VALUE && attemptedLevel > cap) {
                return RedeemResult.skillCapReached(skill, credits, cap, attemptedLevel);
            }

            setSkillLevel(player, skill, attemptedLevel);
            return RedeemResult.success(skill, credits);
        } catch (Throwable throwable) {
            pl.getLogger().warning("Failed to apply mcMMO credits for " + player.getName() + ": " + throwable.getMessage());
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }
    }


    /**
     * Experience mode counts the whole credits contained in the total skill experience, rounding
     * down: 2,550 total XP at 100 per credit gives 25. Level mode counts each level as one credit.
     */
    public long getWithdrawableSkillCredits(Player player, SkillDefinition skill) {
        if (player == null || !isValidSkill(skill)) {
            return 0L;
        }

        if (useSkillNoteExperienceMode()) {
            return Math.max(0L, getTotalSkillXp(player, skill) / getXpPerCredit());
        }

        return Math.max(0, getLevel(player, skill));
    }

    public RedeemResult removeStoredSkillCredits(Player player, SkillDefinition skill, int credits) {
        if (!isAvailable()) {
            return RedeemResult.failure(RedeemResult.Status.MCMMO_UNAVAILABLE, skill);
        }

        if (!isValidSkill(skill)) {
            return RedeemResult.failure(RedeemResult.Status.INVALID_SKILL, skill);
        }

        if (credits <= 0) {
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }

        // Asking for more than the player holds fails outright instead of removing a partial
        // amount.
        long available = getWithdrawableSkillCredits(player, skill);
        if (available < credits) {
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }

        try {
            if (useSkillNoteExperienceMode()) {
                // Removes credits times XPPerCredit from the total, floors the result at zero, and
                // rebuilds the level and leftover XP from it.
                long removedXp = safeMultiplyLong(credits, getXpPerCredit());
                applyTotalSkillXp(player, skill, Math.max(0L, getTotalSkillXp(player, skill) - removedXp));
                return RedeemResult.success(skill, credits);
            }

            int currentLevel = getLevel(player, skill);
            // Level mode lowers the level by one per credit, never below 0.
            ExperienceAPI.setLevel(player, skill.getMcMmoName(), Math.max(0, currentLevel - credits));
            return RedeemResult.success(skill, credits);
        } catch (Throwable throwable) {
            pl.getLogger().warning("Failed to remove mcMMO skill credits for " + player.getName() + ": " + throwable.getMessage());
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }
    }

    /**
     * Adds credits back using the skill-note mode. In experience mode the new total is compared
     * with the total XP needed to reach the cap level, and the whole amount is refused if it would
     * go past that.
     */
    public RedeemResult applyStoredSkillCredits(Player player, SkillDefinition skill, int credits) {
        if (!isAvailable()) {
            return RedeemResult.failure(RedeemResult.Status.MCMMO_UNAVAILABLE, skill);
        }

        if (!isValidSkill(skill)) {
            return RedeemResult.failure(RedeemResult.Status.INVALID_SKILL, skill);
        }

        if (credits <= 0) {
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }

        try {
            if (useSkillNoteExperienceMode()) {
                long currentTotalXp = getTotalSkillXp(player, skill);
                long addedXp = safeMultiplyLong(credits, getXpPerCredit());
                long attemptedTotalXp = currentTotalXp + addedXp;
                // A sum smaller than the starting total means the long wrapped around, so it is
                // clamped to Long.MAX_VALUE.
                if (attemptedTotalXp < currentTotalXp) {
                    attemptedTotalXp = Long.MAX_VALUE;
                }

                int cap = getLevelCap(skill);
                if (cap > 0 && cap < Integer.MAX_VALUE) {
                    long capXp = getTotalXpForLevel(skill, cap);
                    if (attemptedTotalXp > capXp) {
                        // The cap itself is reported as the attempted level, because the XP total
                        // is never turned into a level before refusing.
                        return RedeemResult.skillCapReached(skill, credits, cap, cap);
                    }
                }

                applyTotalSkillXp(player, skill, attemptedTotalXp);
                return RedeemResult.success(skill, credits);
            }

            int currentLevel = getLevel(player, skill);
            int cap = getLevelCap(skill);
            int attemptedLevel = currentLevel + credits;
            if (cap > 0 && cap < Integer.MAX_VALUE && attemptedLevel > cap) {
                return RedeemResult.skillCapReached(skill, credits, cap, attemptedLevel);
            }

            setSkillLevel(player, skill, attemptedLevel);
            return RedeemResult.success(skill, credits);
        } catch (Throwable throwable) {
            pl.getLogger().warning("Failed to restore mcMMO skill credits for " + player.getName() + ": " + throwable.getMessage());
            return RedeemResult.failure(RedeemResult.Status.ERROR, skill);
        }
    }

    public boolean isSkillNoteExchangeEnabled() {
        return pl.getSettings().getBoolean("Settings.BeastWithdraw.SkillNotes.Enabled", true);
    }

    /**
     * Reads the mode ignoring case and surrounding spaces: EXPERIENCE or XP forces experience, and
     * LEVEL or LEVELS forces levels. Any other value, including the default AUTO, falls back to
     * the redeem experience-mode setting.
     */
    public boolean useSkillNoteExperienceMode() {
        String mode = pl.getSettings().getString("Settings.BeastWithdraw.SkillNotes.Mode", "AUTO");
        if (mode != null) {
            String normalized = mode.trim().replace("-", "_").replace(" ", "_");
            if (normalized.equalsIgnoreCase("EXPERIENCE") || normalized.equalsIgnoreCase("XP")) {
                return true;
            }
            if (normalized.equalsIgnoreCase("LEVEL") || normalized.equalsIgnoreCase("LEVELS")) {
                return false;
            }
        }

        return isExperienceMode();
    }

    public boolean isExperienceMode() {
        return pl.getSettings().getBoolean("Settings.Redeem.UseExperienceMode", false);
    }

    /**
     * Never below 1, which keeps the division in getWithdrawableSkillCredits from dividing by
     * zero; a configured 0 or -5 becomes 1.
     */
    public int getXpPerCredit() {
        return Math.max(1, getInt("Settings.Redeem.XPPerCredit", 1));
    }

    /**
     * Accepts numbers or numeric strings, and non-integral numbers are truncated by intValue, so
     * 2.9 becomes 2. A missing or unparsable value gives the default.
     */
    private int getInt(String path, int defaultValue) {
        Object rawValue = pl.getSettings().get(path);
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue();
        }

        if (rawValue == null) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Widens to long before multiplying, so a product above Integer.MAX_VALUE is capped instead of
     * wrapping.
     */
    private int safeMultiply(int amount, int multiplier) {
        long result = (long) amount * multiplier;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * The product of two ints always fits in a long, and callers pass positive credits and a rate
     * of at least 1.
     */
    private long safeMultiplyLong(int amount, int multiplier) {
        long result = (long) amount * multiplier;
        return result < 0L ? Long.MAX_VALUE : result;
    }

    /**
     * Total is the XP needed to climb from level 0 to the current level plus progress within it.
     * Levels needing 100, 120 and 140, plus 50 progress at level 3, give 410.
     */
    private long getTotalSkillXp(Player player, SkillDefinition skill) {
        long total = getTotalXpForLevel(skill, getLevel(player, skill)) + Math.max(0, getXp(player, skill));
        return Math.max(0L, total);
    }

    /**
     * Sums the requirement of each level from 0 to level minus 1, making one API call per level
     * and saturating at Long.MAX_VALUE.
     */
    private long getTotalXpForLevel(SkillDefinition skill, int level) {
        if (skill == null || level <= 0) {
            return 0L;
        }

        long total = 0L;
        for (int currentLevel = 0; currentLevel < level; currentLevel++) {
            total += getXpNeededForNextLevel(skill, currentLevel);
            if (total < 0L) {
                return Long.MAX_VALUE;
            }
        }

        return total;
    }

    /**
     * Reverses getTotalSkillXp by spending the total level by level until the next requirement
     * can't be paid or the cap is reached. It then sets that level and the leftover as in-level
     * XP. For example, 410 XP against requirements of 100, 120, 140 and 160 ends at level 3 with
     * 50 XP.
     */
    private void applyTotalSkillXp(Player player, SkillDefinition skill, long totalXp) {
        long remaining = Math.max(0L, totalXp);
        int targetLevel = 0;
        int cap = getLevelCap(skill);
        int levelLimit = cap > 0 && cap < Integer.MAX_VALUE ? cap : Integer.MAX_VALUE;

        while (targetLevel < levelLimit) {
            int needed = getXpNeededForNextLevel(skill, targetLevel);
            if (remaining < needed) {
                break;
            }
            remaining -= needed;
            targetLevel++;
        }

        // Reaching the cap drops any leftover, so the player sits exactly at the cap with no
        // partial progress.
        if (targetLevel >= levelLimit) {
            remaining = 0L;
        }

        ExperienceAPI.setLevel(player, skill.getMcMmoName(), targetLevel);
        ExperienceAPI.setXP(player, skill.getMcMmoName(), remaining > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) remaining);
    }

    private void setSkillLevel(Player player, SkillDefinition skill, int level) {
        ExperienceAPI.setLevel(player, skill.getMcMmoName(), Math.max(0, level));
    }

    /**
     * Asks mcMMO for the XP to go from currentLevel to the next level. A result below 1, or a
     * failure, counts as 1, so the level walk in applyTotalSkillXp always advances.
     */
    private int getXpNeededForNextLevel(SkillDefinition skill, int currentLevel) {
        try {
            int needed = ExperienceAPI.getXpNeededToLevel(currentLevel + 1, skill.getMcMmoName());
            return Math.max(1, needed);
        } catch (Throwable ignored) {
            return 1;
        }
    }

}
