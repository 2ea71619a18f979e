/*
 * Exposes static entry points that other plugins call to read and change a player's redeem credits
 * and stored mcMMO skill credits. Each method first resolves the running plugin through getPlugin,
 * then checks that the service it needs (credit storage, redeem manager or mcMMO service) is
 * present and usable. When a check fails it falls back to a neutral value: 0, the current balance,
 * false, null or an empty array. The BeastWithdraw variants also read the balance before and after
 * a change and hand both to the audit logger under an action name. No state is kept here; all work
 * is delegated to the plugin's services.
 */
package me.meltalia.beastmcmmoiredeem.api;

import java.util.ArrayList;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.redeem.RedeemResult;
import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Public integration API.
 *
 * <p>This API delegates every credit mutation to the plugin's configured credit storage.</p>
 */
public final class BeastMcMMORedeemAPI {

    /**
     * Private so the class is only used through its static methods.
     */
    private BeastMcMMORedeemAPI() {
    }

    public static boolean isAvailable() {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        return plugin != null
                && plugin.getCreditStorage() != null
                && plugin.getCreditStorage().isEnabled();
    }

    /**
     * Returns 0 rather than throwing when the plugin, player or storage is unavailable, so callers
     * cannot tell an empty balance from a missing service.
     */
    public static long getCredits(OfflinePlayer player) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return 0L;
        }
        return plugin.getCreditStorage().getCredits(player);
    }

    /**
     * On rejected input, including a zero or negative amount, nothing is changed and the current
     * balance comes from getCredits. getCredits itself yields 0 when the plugin or storage is
     * missing.
     */
    public static long addCredits(OfflinePlayer player, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || amount <= 0L || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return getCredits(player);
        }
        return plugin.getCreditStorage().addCredits(player, amount);
    }

    public static long takeCredits(OfflinePlayer player, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || amount <= 0L || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return getCredits(player);
        }
        return plugin.getCreditStorage().takeCredits(player, amount);
    }

    /**
     * Uses the same guards as addCredits but calls the storage's preview method instead of
     * addCredits; rejected input returns the current balance.
     */
    public static long previewAddCredits(OfflinePlayer player, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || amount <= 0L || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return getCredits(player);
        }
        return plugin.getCreditStorage().previewAddCredits(player, amount);
    }

    /**
     * Previews adding Long.MAX_VALUE and subtracts the current balance, giving how much more the
     * storage would take. For example, a current balance of 400 with a preview of 1000 gives 600.
     * A preview below the current balance yields 0 instead of a negative number.
     */
    public static long getRedeemableCapacity(OfflinePlayer player) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return 0L;
        }

        long current = plugin.getCreditStorage().getCredits(player);
        long preview = plugin.getCreditStorage().previewAddCredits(player, Long.MAX_VALUE);
        if (preview < current) {
            return 0L;
        }
        return preview - current;
    }

    /**
     * The null checks come before the service calls in the && chain, so a missing service
     * short-circuits before it is dereferenced.
     */
    public static boolean isSkillNoteExchangeEnabled() {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        return plugin != null
                && plugin.getMcMMOService() != null
                && plugin.getRedeemManager() != null
                && plugin.getMcMMOService().isSkillNoteExchangeEnabled()
                && plugin.getMcMMOService().isAvailable();
    }

    /**
     * Needs no running plugin; returns null when the input matches no skill.
     */
    public static String normalizeSkillName(String input) {
        SkillDefinition skill = SkillDefinition.fromInput(input);
        return skill == null ? null : skill.getMcMmoName();
    }

    /**
     * Keeps only enabled skills that the redeem manager does not also mark as disabled, and
     * lowercases their names. Returns an empty array when the plugin or manager is missing.
     */
    public static String[] getEnabledSkillNames() {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || plugin.getRedeemManager() == null) {
            return new String[0];
        }

        List<String> names = new ArrayList<>();
        for (SkillDefinition skill : plugin.getRedeemManager().getEnabledSkills()) {
            if (!plugin.getRedeemManager().isSkillDisabled(skill)) {
                names.add(skill.getMcMmoName().toLowerCase());
            }
        }

        return names.toArray(new String[0]);
    }

    /**
     * The skill must parse, appear in the enabled list, not be disabled, and be accepted by the
     * mcMMO service.
     */
    public static boolean isValidSkillForBeastWithdraw(String input) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        SkillDefinition skill = SkillDefinition.fromInput(input);
        return plugin != null
                && skill != null
                && plugin.getRedeemManager() != null
                && plugin.getMcMMOService() != null
                && plugin.getRedeemManager().getEnabledSkills().contains(skill)
                && !plugin.getRedeemManager().isSkillDisabled(skill)
                && plugin.getMcMMOService().isValidSkill(skill);
    }

    /**
     * isSkillNoteExchangeEnabled resolves the plugin again, so this returns 0 whenever the
     * exchange is off or mcMMO is unavailable.
     */
    public static long getSkillCredits(Player player, String skillInput) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        SkillDefinition skill = SkillDefinition.fromInput(skillInput);
        if (plugin == null || player == null || skill == null || plugin.getMcMMOService() == null || !isSkillNoteExchangeEnabled()) {
            return 0L;
        }
        return plugin.getMcMMOService().getWithdrawableSkillCredits(player, skill);
    }

    public static boolean withdrawSkillCreditsForBeastWithdraw(Player player, String skillInput, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        SkillDefinition skill = SkillDefinition.fromInput(skillInput);
        // The upper bound exists because the service takes an int, which makes the cast below
        // lossless. An amount of 3,000,000,000 is rejected with false.
        if (plugin == null || player == null || skill == null || amount <= 0L || amount > Integer.MAX_VALUE
                || plugin.getMcMMOService() == null || !isSkillNoteExchangeEnabled()) {
            return false;
        }

        // The balance is read before the removal for the audit entry. The after value is read only
        // on SUCCESS, so failed attempts are never logged.
        long before = plugin.getMcMMOService().getWithdrawableSkillCredits(player, skill);
        RedeemResult result = plugin.getMcMMOService().removeStoredSkillCredits(player, skill, (int) amount);
        boolean success = result.getStatus() == RedeemResult.Status.SUCCESS;
        if (success) {
            long after = plugin.getMcMMOService().getWithdrawableSkillCredits(player, skill);
            logBeastWithdrawExchange(plugin, player, "BEASTWITHDRAW_SKILL_WITHDRAW", amount, before, after, skill.getMcMmoName());
        }
        return success;
    }

    /**
     * Mirrors the withdraw method but applies the stored skill credits, and logs as
     * BEASTWITHDRAW_SKILL_REDEEM.
     */
    public static boolean redeemSkillCreditsFromBeastWithdraw(Player player, String skillInput, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        SkillDefinition skill = SkillDefinition.fromInput(skillInput);
        if (plugin == null || player == null || skill == null || amount <= 0L || amount > Integer.MAX_VALUE
                || plugin.getMcMMOService() == null || !isSkillNoteExchangeEnabled()) {
            return false;
        }

        long before = plugin.getMcMMOService().getWithdrawableSkillCredits(player, skill);
        RedeemResult result = plugin.getMcMMOService().applyStoredSkillCredits(player, skill, (int) amount);
        boolean success = result.getStatus() == RedeemResult.Status.SUCCESS;
        if (success) {
            long after = plugin.getMcMMOService().getWithdrawableSkillCredits(player, skill);
            logBeastWithdrawExchange(plugin, player, "BEASTWITHDRAW_SKILL_REDEEM", amount, before, after, skill.getMcMmoName());
        }
        return success;
    }

    public static long addCreditsFromBeastWithdraw(Player player, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || amount <= 0L || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return getCredits(player);
        }

        // before is read separately because addCredits returns only the resulting balance. Once
        // the guards pass, the change is logged whatever that result is.
        long before = plugin.getCreditStorage().getCredits(player);
        long after = plugin.getCreditStorage().addCredits(player, amount);
        logBeastWithdrawExchange(plugin, player, "BEASTWITHDRAW_REDEEM", amount, before, after);
        return after;
    }

    /**
     * Counterpart of addCreditsFromBeastWithdraw. The returned balance is whatever takeCredits
     * reports, and that value is also the one logged as after.
     */
    public static long takeCreditsForBeastWithdraw(Player player, long amount) {
        BeastMcMMORedeemPlugin plugin = getPlugin();
        if (plugin == null || player == null || amount <= 0L || plugin.getCreditStorage() == null || !plugin.getCreditStorage().isEnabled()) {
            return getCredits(player);
        }

        long before = plugin.getCreditStorage().getCredits(player);
        long after = plugin.getCreditStorage().takeCredits(player, amount);
        logBeastWithdrawExchange(plugin, player, "BEASTWITHDRAW_WITHDRAW", amount, before, after);
        return after;
    }

    /**
     * Overload for plain credit changes; a null skill makes the logged reason just
     * "beastwithdraw".
     */
    private static void logBeastWithdrawExchange(BeastMcMMORedeemPlugin plugin, Player player, String action,
                                                 long amount, long before, long after) {
        logBeastWithdrawExchange(plugin, player, action, amount, before, after, null);
    }

    private static void logBeastWithdrawExchange(BeastMcMMORedeemPlugin plugin, Player player, String action,
                                                 long amount, long before, long after, String skillName) {
        // Without an audit logger the entry is skipped silently; the credit change has already
        // been applied by the caller.
        if (plugin.getCreditAuditLogger() == null) {
            return;
        }
        // The player is passed as both the actor and the target. A skill name is appended after a
        // colon so skill exchanges can be told apart in the log.
        plugin.getCreditAuditLogger().logCreditChange(player, action, player, amount, before, after, false, true,
                skillName == null ? "beastwithdraw" : "beastwithdraw:" + skillName);
    }

    /**
     * Looks the plugin up by its registered name first and falls back to the static instance. Both
     * paths require the plugin to be enabled, so a disabled plugin yields null and every public
     * method treats it as absent.
     */
    private static BeastMcMMORedeemPlugin getPlugin() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("BeastMcMMORedeem");
        if (plugin instanceof BeastMcMMORedeemPlugin && plugin.isEnabled()) {
            return (BeastMcMMORedeemPlugin) plugin;
        }

        BeastMcMMORedeemPlugin instance = BeastMcMMORedeemPlugin.getInstance();
        return instance != null && instance.isEnabled() ? instance : null;
    }
}
