/*
 * Drives credit redemption: after a chain of gate checks it opens a transaction menu or records a
 * pending chat prompt. It then turns the chosen or typed amount into mcMMO progress and deducts
 * credits only when mcMMO reports success. Pending prompts live in a concurrent map keyed by
 * player UUID, because hasPendingAssignment is read from the asynchronous chat thread while other
 * calls add and remove entries. Messages go through the plugin messenger with each placeholder in
 * lower and upper case.
 */
package me.meltalia.beastmcmmoiredeem.redeem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;
import me.meltalia.beastmcmmoiredeem.utils.Messages;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class RedeemManager {

    private final BeastMcMMORedeemPlugin pl;
    /**
     * Holds at most one pending skill per player. An entry means that player's next chat message
     * is read as an amount.
     */
    private final Map<UUID, SkillDefinition> pendingAssignments = new ConcurrentHashMap<UUID, SkillDefinition>();

    public RedeemManager(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public boolean isRedeemEnabled() {
        return pl.getSettings().getBoolean("Settings.Redeem.Enabled", true);
    }

    public boolean hasPendingAssignment(Player player) {
        return player != null && pendingAssignments.containsKey(player.getUniqueId());
    }

    /**
     * An empty or missing Settings.Redeem.Skills list enables every skill. Otherwise entries are
     * matched through SkillDefinition.fromInput, and the result keeps the order of
     * SkillDefinition.values().
     */
    public List<SkillDefinition> getEnabledSkills() {
        List<String> configuredSkills = pl.getSettings().getStringList("Settings.Redeem.Skills");
        List<SkillDefinition> enabledSkills = new ArrayList<SkillDefinition>();
        for (SkillDefinition skill : SkillDefinition.values()) {
            if (configuredSkills == null || configuredSkills.isEmpty() || containsSkill(configuredSkills, skill)) {
                enabledSkills.add(skill);
            }
        }
        return enabledSkills;
    }

    public void startAssignment(Player player, SkillDefinition skill) {
        if (!canRedeem(player, skill)) {
            return;
        }

        // When the transaction menu is on, chat prompts are skipped and the menu opens at its
        // starting amount.
        if (pl.getRedeemTransactionGui().isEnabled()) {
            openTransactionMenu(player, skill, getDefaultTransactionAmount());
            return;
        }

        SkillDefinition pendingSkill = pendingAssignments.get(player.getUniqueId());
        // An existing prompt is kept, and the player is reminded of it instead of being switched
        // to the new skill.
        if (pendingSkill != null) {
            send(player, "Redeem.AssignmentInProgress", amountReplacements(pl.getCreditStorage().getCredits(player), pendingSkill));
            player.closeInventory();
            return;
        }

        pendingAssignments.put(player.getUniqueId(), skill);
        send(player, "Redeem.AssignPrompt", amountReplacements(pl.getCreditStorage().getCredits(player), skill));
        player.closeInventory();
    }

    public void openTransactionMenu(Player player, SkillDefinition skill, int amount) {
        if (!canRedeem(player, skill)) {
            return;
        }

        // Opening the menu clears any chat prompt, so a later message is not read as an amount.
        pendingAssignments.remove(player.getUniqueId());
        pl.getRedeemTransactionGui().open(player, skill, amount);
    }

    public boolean handleChat(Player player, String rawMessage) {
        // The entry is removed before parsing, so each prompt answers exactly one message and an
        // invalid answer ends it.
        SkillDefinition skill = pendingAssignments.remove(player.getUniqueId());
        if (skill == null) {
            return false;
        }

        final String sanitized = sanitizeChatAmount(rawMessage);
        // Long.MIN_VALUE marks unparsable input, so typing that exact number is also treated as
        // invalid.
        final long amount = parseLong(sanitized, Long.MIN_VALUE);
        if (amount == Long.MIN_VALUE) {
            send(player, "Redeem.InvalidNumber", skillReplacements(skill));
            return true;
        }

        if (amount < 0L) {
            send(player, "Redeem.InvalidNumberNegative", skillReplacements(skill));
            return true;
        }

        if (amount == 0L) {
            send(player, "Redeem.Canceled", skillReplacements(skill));
            return true;
        }

        // Values beyond int range, such as 3000000000, are rejected before the narrowing cast.
        if (amount > Integer.MAX_VALUE) {
            send(player, "Redeem.InvalidNumber", skillReplacements(skill));
            return true;
        }

        redeem(player, skill, (int) amount);
        return true;
    }

    public boolean redeem(Player player, SkillDefinition skill, int amount) {
        if (!canRedeem(player, skill)) {
            return false;
        }

        if (amount <= 0) {
            send(player, "Redeem.InvalidNumber", skillReplacements(skill));
            return false;
        }

        // The balance is checked before mcMMO is touched, and credits are taken only after
        // success, so a failed or capped apply costs nothing.
        long currentCredits = pl.getCreditStorage().getCredits(player);
        if (currentCredits < amount) {
            send(player, "Redeem.InsufficientCredits", amountReplacements(currentCredits, skill, amount));
            return false;
        }

        RedeemResult result = pl.getMcMMOService().applyCredits(player, skill, amount);
        if (result.getStatus() != RedeemResult.Status.SUCCESS) {
            sendFailure(player, result, skill, amount);
            return false;
        }

        pl.getCreditStorage().takeCredits(player, amount);
        pl.getCreditStorage().addCreditsSpent(player, amount);
        // The success message shows the balance read after the deduction.
        send(player, "Redeem.Success", amountReplacements(pl.getCreditStorage().getCredits(player), skill, amount));
        return true;
    }

    public boolean isSkillDisabled(SkillDefinition skill) {
        if (skill == null) {
            return true;
        }

        // The top-level DisabledSkills.Enabled flag wins when it is set; the Redeem.DisabledSkills
        // flag only supplies its default.
        boolean disabledSkillsEnabled = pl.getSettings().getBoolean("Settings.DisabledSkills.Enabled",
                pl.getSettings().getBoolean("Settings.Redeem.DisabledSkills.Enabled", false));
        if (!disabledSkillsEnabled) {
            return false;
        }

        // Both lists are merged, so a skill named in either one is blocked.
        List<String> disabledSkills = new ArrayList<String>();
        addAll(disabledSkills, pl.getSettings().getStringList("Settings.DisabledSkills.SkillsToDisable"));
        addAll(disabledSkills, pl.getSettings().getStringList("Settings.Redeem.DisabledSkills.SkillsToDisable"));
        return containsSkill(disabledSkills, skill);
    }

    /**
     * Checks run in a fixed order and the first failure sends its own message, so the player sees
     * a single reason.
     */
    private boolean canRedeem(Player player, SkillDefinition skill) {
        if (!pl.getCreditStorage().isEnabled()) {
            pl.getMessenger().send(player, "Credits.Disabled");
            return false;
        }

        if (!isRedeemEnabled()) {
            send(player, "Redeem.Disabled", skillReplacements(skill));
            return false;
        }

        if (skill == null || !getEnabledSkills().contains(skill)) {
            send(player, "Redeem.InvalidSkill", skillReplacements(skill));
            return false;
        }

        if (isSkillDisabled(skill)) {
            send(player, "Redeem.SkillDisabled", skillReplacements(skill));
            return false;
        }

        if (!pl.getMcMMOService().isAvailable()) {
            send(player, "Redeem.McMMONotFound", skillReplacements(skill));
            return false;
        }

        if (!pl.getMcMMOService().isValidSkill(skill)) {
            send(player, "Redeem.InvalidSkill", skillReplacements(skill));
            return false;
        }

        return true;
    }

    private void sendFailure(Player player, RedeemResult result, SkillDefinition skill, int amount) {
        if (result.getStatus() == RedeemResult.Status.MCMMO_UNAVAILABLE) {
            send(player, "Redeem.McMMONotFound", skillReplacements(skill));
            return;
        }
        if (result.getStatus() == RedeemResult.Status.INVALID_SKILL) {
            send(player, "Redeem.InvalidSkill", skillReplacements(skill));
            return;
        }
        // Cap failures report the amount together with the cap and attempted level carried by the
        // result.
        if (result.getStatus() == RedeemResult.Status.SKILL_CAP_REACHED) {
            send(
                    player,
                    "Redeem.SkillCapReached",
                    "%skill%", skill.getMcMmoName(), "%SKILL%", skill.getMcMmoName(),
                    "%credits%", String.valueOf(amount), "%CREDITS%", String.valueOf(amount),
                    "%cap%", String.valueOf(result.getCap()), "%CAP%", String.valueOf(result.getCap()),
                    "%level%", String.valueOf(result.getAttemptedLevel()), "%LEVEL%", String.valueOf(result.getAttemptedLevel()));
            return;
        }

        send(player, "Redeem.Error", skillReplacements(skill));
    }

    /**
     * Removes the configured ignore text, then every space, then colour codes after passing the
     * text through Messages.color. The ignore text comes from Redeem.IgnoreFormat, falling back to
     * IgnoreFormat.
     */
    private String sanitizeChatAmount(String rawMessage) {
        String message = rawMessage == null ? "" : rawMessage;

        String ignoredFormat = pl.getMessenger().getString("Redeem.IgnoreFormat");
        // A lookup that returns its own path is treated as an unset message.
        if (ignoredFormat == null || ignoredFormat.equals("Redeem.IgnoreFormat")) {
            ignoredFormat = pl.getMessenger().getString("IgnoreFormat");
        }
        if (ignoredFormat != null && !ignoredFormat.isEmpty() && !ignoredFormat.equals("IgnoreFormat")) {
            message = message.replace(ignoredFormat, "");
        }

        message = message.replace(" ", "");
        return ChatColor.stripColor(Messages.color(message));
    }

    /**
     * Compares parsed skills rather than strings, so any spelling fromInput accepts counts, and
     * unrecognised entries never match.
     */
    private boolean containsSkill(List<String> values, SkillDefinition skill) {
        if (values == null || skill == null) {
            return false;
        }

        for (String value : values) {
            SkillDefinition configuredSkill = SkillDefinition.fromInput(value);
            if (configuredSkill == skill) {
                return true;
            }
        }
        return false;
    }

    private void addAll(List<String> target, List<String> values) {
        if (values == null) {
            return;
        }
        target.addAll(values);
    }

    private long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private int getDefaultTransactionAmount() {
        return pl.getRedeemTransactionGui().getStartingAmount();
    }

    /**
     * A null skill gives empty skill names instead of failing.
     */
    private String[] skillReplacements(SkillDefinition skill) {
        String skillName = skill == null ? "" : skill.getMcMmoName();
        return new String[]{"%skill%", skillName, "%SKILL%", skillName};
    }

    /**
     * Passes 0 as the amount for prompts that have no chosen amount yet.
     */
    private String[] amountReplacements(long currentCredits, SkillDefinition skill) {
        return amountReplacements(currentCredits, skill, 0);
    }

    private String[] amountReplacements(long currentCredits, SkillDefinition skill, int amount) {
        String skillName = skill == null ? "" : skill.getMcMmoName();
        return new String[]{
                "%skill%", skillName, "%SKILL%", skillName,
                "%credits%", String.valueOf(amount), "%CREDITS%", String.valueOf(amount),
                "%balance%", String.valueOf(currentCredits), "%BALANCE%", String.valueOf(currentCredits),
                "%current_credits%", String.valueOf(currentCredits), "%CURRENT_CREDITS%", String.valueOf(currentCredits)
        };
    }

    private void send(Player player, String path, String... replacements) {
        pl.getMessenger().send(player, path, replacements);
    }
}
