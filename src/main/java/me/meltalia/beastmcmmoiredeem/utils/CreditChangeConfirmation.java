/*
 * Decides whether an admin credit command must be re-run with a confirm flag before it is applied.
 * ensureConfirmed returns true when no confirmation is needed or the caller already passed
 * confirmed. Otherwise it sends Admin.ConfirmationRequired and returns false, which tells the
 * caller not to go on. Whether confirmation is needed depends on a global switch, a switch for
 * each action, and a threshold. The threshold is compared against the larger of the requested
 * amount and the real balance change.
 */
package me.meltalia.beastmcmmoiredeem.utils;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class CreditChangeConfirmation {

    private final BeastMcMMORedeemPlugin pl;

    public CreditChangeConfirmation(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public boolean ensureConfirmed(CommandSender sender, String action, OfflinePlayer target, long amount, long before, long after, boolean confirmed) {
        if (!requiresConfirmation(action, amount, before, after)) {
            return true;
        }
        if (confirmed) {
            return true;
        }

        // Each placeholder is supplied in lower and upper case, so the message text can use
        // either; Messages.format applies these as key/value pairs.
        pl.getMessenger().send(sender,
                "Admin.ConfirmationRequired",
                "%action%", action.toLowerCase(),
                "%ACTION%", action.toUpperCase(),
                "%player%", target.getName() == null ? "Unknown" : target.getName(),
                "%PLAYER%", target.getName() == null ? "Unknown" : target.getName(),
                "%amount%", String.valueOf(amount),
                "%AMOUNT%", String.valueOf(amount),
                "%before%", String.valueOf(before),
                "%BEFORE%", String.valueOf(before),
                "%after%", String.valueOf(after),
                "%AFTER%", String.valueOf(after),
                "%threshold%", String.valueOf(getThreshold()),
                "%THRESHOLD%", String.valueOf(getThreshold()),
                "%confirm_flag%", getConfirmFlag(),
                "%CONFIRM_FLAG%", getConfirmFlag()
        );
        return false;
    }

    /**
     * Checks run in order: global switch, action switch, then threshold, where 0 or less turns
     * confirmation off. With threshold 1,000,000, amount 10 and a balance going from 0 to
     * 2,000,000, the magnitude is 2,000,000, so confirmation is required.
     */
    private boolean requiresConfirmation(String action, long amount, long before, long after) {
        if (!pl.getSettings().getBoolean("Settings.Commands.Confirmations.Enabled", true)) {
            return false;
        }
        if (!isActionEnabled(action)) {
            return false;
        }
        long threshold = getThreshold();
        if (threshold <= 0) {
            return false;
        }
        long magnitude = Math.max(safeAbs(amount), safeAbsDiff(before, after));
        return magnitude >= threshold;
    }

    private boolean isActionEnabled(String action) {
        String normalized = normalizeAction(action);
        return pl.getSettings().getBoolean("Settings.Commands.Confirmations.Actions." + normalized, true);
    }

    /**
     * Produces the config key suffix: " GIVE " becomes "Give", so the key is Actions.Give. A null
     * or blank action maps to "Set".
     */
    private String normalizeAction(String action) {
        if (action == null || action.trim().isEmpty()) {
            return "Set";
        }
        String lower = action.trim().toLowerCase();
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Reads a Number or numeric text, and uses 1,000,000 when the value is absent or cannot be
     * parsed.
     */
    private long getThreshold() {
        Object rawValue = pl.getSettings().get("Settings.Commands.Confirmations.Threshold");
        if (rawValue instanceof Number) {
            return ((Number) rawValue).longValue();
        }
        if (rawValue == null) {
            return 1_000_000L;
        }
        try {
            return Long.parseLong(String.valueOf(rawValue));
        } catch (NumberFormatException ignored) {
            return 1_000_000L;
        }
    }

    private String getConfirmFlag() {
        return pl.getSettings().getString("Settings.Commands.Confirmations.ConfirmFlag", "--confirm");
    }

    /**
     * Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to Long.MAX_VALUE instead.
     */
    private long safeAbs(long value) {
        if (value == Long.MIN_VALUE) {
            return Long.MAX_VALUE;
        }
        return Math.abs(value);
    }

    private long safeAbsDiff(long before, long after) {
        // A true difference with after greater than before must be positive, so a negative result
        // means the subtraction wrapped. For example, before = Long.MIN_VALUE and after = 1 wraps,
        // yields Long.MAX_VALUE, and so always reaches the threshold.
        if ((after > before && (after - before) < 0) || (after < before && (before - after) < 0)) {
            return Long.MAX_VALUE;
        }
        return safeAbs(after - before);
    }
}
