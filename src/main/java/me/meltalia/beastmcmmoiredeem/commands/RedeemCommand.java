/*
 * Handles the redeem command and its tab completion on a Bukkit server. With no arguments it opens
 * the redeem menu, a known first word goes to a sub command handler, and any other input is read
 * as a skill to redeem. The credit sub commands share one pipeline: permission check, argument
 * count, flag parsing from a fixed index, amount parsing, a confirmation gate given the balance
 * before and a preview balance, the storage change, an audit log entry, and messages to the sender
 * and the target. All text goes through the plugin's messenger by key. Tab completion follows the
 * same argument positions, so suggestions line up with what the handlers parse.
 */
package me.meltalia.beastmcmmoiredeem.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.skills.SkillDefinition;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer; it keeps no state beyond the plugin reference, so
 * each call reads storage and settings through it at that moment.
 */
public class RedeemCommand implements CommandExecutor, TabCompleter {

    /**
     * First-word suggestions for tab completion; "take" is accepted by onCommand as a synonym of
     * "remove" but is not listed here, so it is never suggested.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList(
            "help",
            "credits",
            "send",
            "add",
            "remove",
            "reset",
            "set",
            "reload"
    );

    /**
     * Plugin instance that gives access to the messenger, credit storage, GUIs, confirmation,
     * audit logger and settings.
     */
    private final BeastMcMMORedeemPlugin pl;

    public RedeemCommand(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    /**
     * Sub commands are matched case-insensitively and before any skill lookup, so a skill input
     * equal to a sub command name never reaches the skill path. Every branch returns true, so
     * Bukkit never prints the plugin.yml usage text; errors are reported through messenger keys
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            return openRedeemMenu(sender);
        }

        String subCommand = args[0].toLowerCase();
        if (subCommand.equals("help")) {
            return help(sender);
        }
        if (subCommand.equals("credits")) {
            return credits(sender, args);
        }
        if (subCommand.equals("send")) {
            return sendCredits(sender, args);
        }
        if (subCommand.equals("add")) {
            return addCredits(sender, args);
        }
        if (subCommand.equals("remove") || subCommand.equals("take")) {
            return removeCredits(sender, args);
        }
        if (subCommand.equals("set")) {
            return setCredits(sender, args);
        }
        if (subCommand.equals("reset")) {
            return resetCredits(sender, args);
        }
        if (subCommand.equals("reload")) {
            return reload(sender);
        }

        // Not a sub command: treat the first argument as a skill name
        if (args.length == 1 && SkillDefinition.fromInput(args[0]) != null) {
            // A bare skill name opens the transaction menu with a starting amount of 1.
            return openSkillTransaction(sender, args[0], 1);
        }

        // With two arguments the first is passed to redeemSkill even if it is not a skill, and
        // redeemSkill then reports Redeem.InvalidSkill. A single unknown word, or three or more
        // words that match no sub command, falls through to InvalidArguments.
        if (args.length == 2) {
            return redeemSkill(sender, args);
        }

        pl.getMessenger().send(sender, "Command.InvalidArguments");
        return true;
    }

    /**
     * Suggestions depend on position: index 0 gets sub commands plus skill names, index 1 gets
     * player names or amounts, index 2 gets amounts, and later positions get flags. Branches are
     * tried in order and the first match wins.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            values.addAll(SUB_COMMANDS);
            values.addAll(SkillDefinition.commandNames());
            return filter(values, args[0]);
        }
        if (args.length == 2 && isPlayerTargetCommand(args[0])) {
            return filter(getOnlinePlayerNames(), args[1]);
        }
        if (args.length == 2 && SkillDefinition.fromInput(args[0]) != null) {
            return filter(getAmountSuggestions(), args[1]);
        }
        if (args.length == 3 && isAmountCommand(args[0])) {
            return filter(getAmountSuggestions(), args[2]);
        }
        // Change commands take the target at index 1 and the amount at index 2, so flags begin at
        // index 3 and at most two are completed, matching the 3 to 5 argument limit in
        // hasCreditChangeArguments. "send" is left out because it takes no flags.
        if (args.length >= 4 && args.length <= 5 && supportsChangeFlags(args[0])) {
            return filter(CreditCommandFlags.remainingSuggestions(pl, args, 3), args[args.length - 1]);
        }
        // Reset has no amount, so its flags start at index 2; lengths 3 to 4 match
        // hasResetArguments.
        if (args.length >= 3 && args.length <= 4 && args[0].equalsIgnoreCase("reset")) {
            return filter(CreditCommandFlags.remainingSuggestions(pl, args, 2), args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    /**
     * The player check runs before the permission check, so console senders get OnlyPlayers, since
     * the menu is opened on a Player.
     */
    private boolean openRedeemMenu(CommandSender sender) {
        if (!(sender instanceof Player)) {
            pl.getMessenger().send(sender, "Command.OnlyPlayers");
            return true;
        }
        if (!hasPermission(sender, "BeastMcMMORedeem.Redeem")) {
            noPermission(sender);
            return true;
        }
        pl.getRedeemGui().open((Player) sender);
        return true;
    }

    private boolean help(CommandSender sender) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Help")) {
            noPermission(sender);
            return true;
        }
        pl.getMessenger().sendList(sender, "Help.Redeem");
        return true;
    }

    /**
     * With only "credits", the sender's own balance is shown, which requires a Player. With a name
     * argument, any sender holding ViewOthers or the admin node can read another player's balance,
     * and arguments after the name are ignored. If storage is disabled, both forms stop before any
     * lookup.
     */
    private boolean credits(CommandSender sender, String[] args) {
        if (!pl.getCreditStorage().isEnabled()) {
            pl.getMessenger().send(sender, "Credits.Disabled");
            return true;
        }

        if (args.length == 1) {
            if (!(sender instanceof Player)) {
                pl.getMessenger().send(sender, "Command.PlayerRequired");
                return true;
            }
            if (!hasPermission(sender, "BeastMcMMORedeem.Credits.Balance")) {
                noPermission(sender);
                return true;
            }
            Player player = (Player) sender;
            // Each placeholder is passed in both lower- and upper-case spelling, as in every
            // message call in this class.
            pl.getMessenger().send(sender, "Credits.BalanceSelf",
                    "%credits%", String.valueOf(pl.getCreditStorage().getCredits(player)),
                    "%CREDITS%", String.valueOf(pl.getCreditStorage().getCredits(player)));
            return true;
        }

        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Credits.ViewOthers")) {
            noPermission(sender);
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        pl.getMessenger().send(sender, "Credits.BalanceOther",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]),
                "%credits%", String.valueOf(pl.getCreditStorage().getCredits(target)),
                "%CREDITS%", String.valueOf(pl.getCreditStorage().getCredits(target)));
        return true;
    }

    /**
     * Only players can send, because credits come from their own balance. Exactly three arguments
     * are required, and no flags are accepted.
     */
    private boolean sendCredits(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            pl.getMessenger().send(sender, "Command.OnlyPlayers");
            return true;
        }
        if (!hasPermission(sender, "BeastMcMMORedeem.Credits.Send")) {
            noPermission(sender);
            return true;
        }
        if (args.length != 3) {
            pl.getMessenger().send(sender, "CorrectUsage.Send");
            return true;
        }

        long amount = parsePositiveAmount(sender, args[2], "CorrectUsage.Send");
        if (amount <= 0) {
            return true;
        }

        Player source = (Player) sender;
        OfflinePlayer target = getOfflinePlayer(args[1]);
        long sourceCredits = pl.getCreditStorage().getCredits(source);
        // The balance is checked first, so a request that is too large is refused with both
        // numbers shown; a balance of 20 and an amount of 50 reports 20 and 50, and nothing moves.
        if (sourceCredits < amount) {
            pl.getMessenger().send(sender, "Redeem.InsufficientCredits",
                    "%balance%", String.valueOf(sourceCredits),
                    "%BALANCE%", String.valueOf(sourceCredits),
                    "%credits%", String.valueOf(amount),
                    "%CREDITS%", String.valueOf(amount));
            return true;
        }

        pl.getCreditStorage().transferCredits(source, target, amount);
        // The reported amount is recomputed from how far the sender's balance actually dropped, so
        // messages show what storage moved rather than what was requested; a balance of 100, a
        // request of 30 and a new balance of 70 give 30.
        amount = sourceCredits - pl.getCreditStorage().getCredits(source);
        pl.getMessenger().send(sender, "Admin.CreditsSent",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]),
                "%target%", getDisplayName(target, args[1]),
                "%TARGET%", getDisplayName(target, args[1]),
                "%amount%", String.valueOf(amount),
                "%AMOUNT%", String.valueOf(amount),
                "%credits%", String.valueOf(amount),
                "%CREDITS%", String.valueOf(amount));

        Player onlineTarget = target.getPlayer();
        // The receipt message goes only to an online target who is not the sender.
        if (onlineTarget != null && !onlineTarget.equals(source)) {
            pl.getMessenger().send(onlineTarget, "Admin.CreditsReceived",
                    "%sender%", source.getName(),
                    "%SENDER%", source.getName(),
                    "%amount%", String.valueOf(amount),
                    "%AMOUNT%", String.valueOf(amount),
                    "%credits%", String.valueOf(amount),
                    "%CREDITS%", String.valueOf(amount));
        }
        return true;
    }

    /**
     * Give pipeline; flags are validated before the amount, so a bad flag is reported even when
     * the amount is also bad.
     */
    private boolean addCredits(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Credits.Give")) {
            noPermission(sender);
            return true;
        }
        if (!hasCreditChangeArguments(args)) {
            pl.getMessenger().send(sender, "CorrectUsage.Add");
            return true;
        }
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        long amount = parsePositiveAmount(sender, args[2], "CorrectUsage.Add");
        if (amount <= 0) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long before = pl.getCreditStorage().getCredits(target);
        // previewAddCredits gives the balance expected after the change; the before and preview
        // values are both handed to the confirmation step.
        long preview = pl.getCreditStorage().previewAddCredits(target, amount);
        // When ensureConfirmed returns false, the command stops with no balance change and no
        // audit entry. The confirmed flag from the arguments is passed through to it.
        if (!pl.getCreditChangeConfirmation().ensureConfirmed(sender, "give", target, amount, before, preview, flags.isConfirmed())) {
            return true;
        }

        // addCredits returns the new balance, which is logged as the after value and shown as
        // %credits% next to the requested %amount%.
        long credits = pl.getCreditStorage().addCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "GIVE", target, amount, before, credits, flags.isSilent(), flags.isConfirmed(), "mcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsGiven",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]),
                "%amount%", String.valueOf(amount),
                "%AMOUNT%", String.valueOf(amount),
                "%credits%", String.valueOf(credits),
                "%CREDITS%", String.valueOf(credits));

        Player onlineTarget = target.getPlayer();
        // The silent flag suppresses only the target notice; the sender message and the audit
        // entry are still produced.
        if (!flags.isSilent() && onlineTarget != null && !onlineTarget.equals(sender)) {
            pl.getMessenger().send(onlineTarget, "Admin.CreditsGivenTarget",
                    "%amount%", String.valueOf(amount),
                    "%AMOUNT%", String.valueOf(amount),
                    "%credits%", String.valueOf(credits),
                    "%CREDITS%", String.valueOf(credits));
        }
        return true;
    }

    /**
     * Take pipeline; it follows the same order as give, with a balance check added before
     * confirmation.
     */
    private boolean removeCredits(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Credits.Take")) {
            noPermission(sender);
            return true;
        }
        if (!hasCreditChangeArguments(args)) {
            pl.getMessenger().send(sender, "CorrectUsage.Remove");
            return true;
        }
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        long amount = parsePositiveAmount(sender, args[2], "CorrectUsage.Remove");
        if (amount <= 0) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long currentCredits = pl.getCreditStorage().getCredits(target);
        // Taking more than the target holds is refused before the confirmation step; taking 40
        // from a balance of 25 reports 25 and changes nothing.
        if (currentCredits < amount) {
            pl.getMessenger().send(sender, "Admin.InsufficientOtherCredits",
                    "%player%", getDisplayName(target, args[1]),
                    "%PLAYER%", getDisplayName(target, args[1]),
                    "%credits%", String.valueOf(currentCredits),
                    "%CREDITS%", String.valueOf(currentCredits));
            return true;
        }

        long preview = pl.getCreditStorage().previewTakeCredits(target, amount);
        if (!pl.getCreditChangeConfirmation().ensureConfirmed(sender, "take", target, amount, currentCredits, preview, flags.isConfirmed())) {
            return true;
        }

        // takeCredits returns the resulting balance, which is used for the log and the messages.
        long credits = pl.getCreditStorage().takeCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "TAKE", target, amount, currentCredits, credits, flags.isSilent(), flags.isConfirmed(), "mcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsTaken",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]),
                "%amount%", String.valueOf(amount),
                "%AMOUNT%", String.valueOf(amount),
                "%credits%", String.valueOf(credits),
                "%CREDITS%", String.valueOf(credits));

        Player onlineTarget = target.getPlayer();
        if (!flags.isSilent() && onlineTarget != null && !onlineTarget.equals(sender)) {
            pl.getMessenger().send(onlineTarget, "Admin.CreditsTakenTarget",
                    "%amount%", String.valueOf(amount),
                    "%AMOUNT%", String.valueOf(amount),
                    "%credits%", String.valueOf(credits),
                    "%CREDITS%", String.valueOf(credits));
        }
        return true;
    }

    /**
     * Set pipeline; unlike give and take, it accepts an amount of zero.
     */
    private boolean setCredits(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Credits.Set")) {
            noPermission(sender);
            return true;
        }
        if (!hasCreditChangeArguments(args)) {
            pl.getMessenger().send(sender, "CorrectUsage.Set");
            return true;
        }
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        // parseNonNegativeAmount accepts 0, so setting a player to 0 is allowed; only negative or
        // non-numeric input returns -1.
        long amount = parseNonNegativeAmount(sender, args[2], "CorrectUsage.Set");
        if (amount < 0) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long before = pl.getCreditStorage().getCredits(target);
        // The preview takes only the amount, without the target, unlike the add and take previews.
        long preview = pl.getCreditStorage().previewSetCredits(amount);
        if (!pl.getCreditChangeConfirmation().ensureConfirmed(sender, "set", target, amount, before, preview, flags.isConfirmed())) {
            return true;
        }

        long credits = pl.getCreditStorage().setCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "SET", target, amount, before, credits, flags.isSilent(), flags.isConfirmed(), "mcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsSet",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]),
                "%credits%", String.valueOf(credits),
                "%CREDITS%", String.valueOf(credits));

        Player onlineTarget = target.getPlayer();
        if (!flags.isSilent() && onlineTarget != null && !onlineTarget.equals(sender)) {
            pl.getMessenger().send(onlineTarget, "Admin.CreditsSetTarget",
                    "%credits%", String.valueOf(credits),
                    "%CREDITS%", String.valueOf(credits));
        }
        return true;
    }

    /**
     * Reset takes no amount, so up to two flags follow the name, starting at index 2.
     */
    private boolean resetCredits(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Credits.Reset")) {
            noPermission(sender);
            return true;
        }
        if (!hasResetArguments(args)) {
            pl.getMessenger().send(sender, "CorrectUsage.Reset");
            return true;
        }
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 2);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long before = pl.getCreditStorage().getCredits(target);
        // The current balance is passed as both the amount and the before value, with 0 as the
        // preview; a balance of 75 is passed as 75, 75, 0.
        if (!pl.getCreditChangeConfirmation().ensureConfirmed(sender, "reset", target, before, before, 0L, flags.isConfirmed())) {
            return true;
        }

        long credits = pl.getCreditStorage().resetCredits(target);
        // The audit entry records the previous balance as the amount and resetCredits' return
        // value as the balance after.
        pl.getCreditAuditLogger().logCreditChange(sender, "RESET", target, before, before, credits, flags.isSilent(), flags.isConfirmed(), "mcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsReset",
                "%player%", getDisplayName(target, args[1]),
                "%PLAYER%", getDisplayName(target, args[1]));

        Player onlineTarget = target.getPlayer();
        if (!flags.isSilent() && onlineTarget != null && !onlineTarget.equals(sender)) {
            pl.getMessenger().send(onlineTarget, "Admin.CreditsResetTarget");
        }
        return true;
    }

    /**
     * Requires Admin.Reload or the admin node; the reply is fetched through getMessenger only
     * after reloadPlugin returns.
     */
    private boolean reload(CommandSender sender) {
        if (!hasPermission(sender, "BeastMcMMORedeem.Admin.Reload")) {
            noPermission(sender);
            return true;
        }

        pl.reloadPlugin();
        pl.getMessenger().send(sender, "Admin.Reloaded");
        return true;
    }

    /**
     * Handles "<skill> <amount>". The player and permission checks come before the skill lookup,
     * so console input gets OnlyPlayers even with a bad skill name.
     */
    private boolean redeemSkill(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            pl.getMessenger().send(sender, "Command.OnlyPlayers");
            return true;
        }
        if (!hasPermission(sender, "BeastMcMMORedeem.Redeem.SkillCommand")) {
            noPermission(sender);
            return true;
        }

        SkillDefinition skill = SkillDefinition.fromInput(args[0]);
        if (skill == null) {
            pl.getMessenger().send(sender, "Redeem.InvalidSkill");
            return true;
        }

        long amount = parsePositiveAmount(sender, args[1], "Redeem.InvalidNumber");
        if (amount <= 0) {
            return true;
        }
        // Amounts are parsed as long but passed on as int, so anything above Integer.MAX_VALUE is
        // refused rather than cut short by the cast; 3000000000 reports InvalidNumber.
        if (amount > Integer.MAX_VALUE) {
            pl.getMessenger().send(sender, "Redeem.InvalidNumber");
            return true;
        }

        // The transaction menu opens only when the GUI is enabled and set to open for direct
        // commands; otherwise the redemption runs at once with the typed amount.
        if (pl.getRedeemTransactionGui().isEnabled() && pl.getRedeemTransactionGui().shouldOpenForDirectCommand()) {
            pl.getRedeemManager().openTransactionMenu((Player) sender, skill, (int) amount);
            return true;
        }

        pl.getRedeemManager().redeem((Player) sender, skill, (int) amount);
        return true;
    }

    /**
     * Unlike redeemSkill, this has no direct-redeem fallback: with the transaction GUI disabled, a
     * bare skill name gets InvalidArguments.
     */
    private boolean openSkillTransaction(CommandSender sender, String rawSkill, int amount) {
        if (!(sender instanceof Player)) {
            pl.getMessenger().send(sender, "Command.OnlyPlayers");
            return true;
        }
        if (!hasPermission(sender, "BeastMcMMORedeem.Redeem.SkillCommand")) {
            noPermission(sender);
            return true;
        }
        SkillDefinition skill = SkillDefinition.fromInput(rawSkill);
        if (skill == null) {
            pl.getMessenger().send(sender, "Redeem.InvalidSkill");
            return true;
        }
        if (pl.getRedeemTransactionGui().isEnabled()) {
            pl.getRedeemManager().openTransactionMenu((Player) sender, skill, amount);
            return true;
        }
        pl.getMessenger().send(sender, "Command.InvalidArguments");
        return true;
    }

    /**
     * Sends errorPath and returns -1 for non-numeric, overflowing, zero or negative input; callers
     * test amount <= 0 and return, so "0" and "abc" both report the given key.
     */
    private long parsePositiveAmount(CommandSender sender, String rawValue, String errorPath) {
        long amount = parseLong(rawValue, -1);
        if (amount <= 0) {
            pl.getMessenger().send(sender, errorPath);
            return -1;
        }
        return amount;
    }

    /**
     * Same as parsePositiveAmount except that 0 passes; callers test amount < 0.
     */
    private long parseNonNegativeAmount(CommandSender sender, String rawValue, String errorPath) {
        long amount = parseLong(rawValue, -1);
        if (amount < 0) {
            pl.getMessenger().send(sender, errorPath);
            return -1;
        }
        return amount;
    }

    /**
     * Long.parseLong throws NumberFormatException for text, decimals and values outside the long
     * range, and all of these map to defaultValue.
     */
    private long parseLong(String rawValue, long defaultValue) {
        try {
            return Long.parseLong(rawValue);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * The BeastMcMMORedeem.Admin node passes every check made through this helper.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("BeastMcMMORedeem.Admin");
    }

    private void noPermission(CommandSender sender) {
        pl.getMessenger().send(sender, "Command.NoPermission");
    }

    /**
     * "credits" takes a player name but no amount, so it appears here and not in isAmountCommand.
     */
    private boolean isPlayerTargetCommand(String subCommand) {
        return subCommand.equalsIgnoreCase("credits")
                || subCommand.equalsIgnoreCase("send")
                || subCommand.equalsIgnoreCase("add")
                || subCommand.equalsIgnoreCase("remove")
                || subCommand.equalsIgnoreCase("take")
                || subCommand.equalsIgnoreCase("set")
                || subCommand.equalsIgnoreCase("reset");
    }

    private boolean isAmountCommand(String subCommand) {
        return subCommand.equalsIgnoreCase("send")
                || subCommand.equalsIgnoreCase("add")
                || subCommand.equalsIgnoreCase("remove")
                || subCommand.equalsIgnoreCase("take")
                || subCommand.equalsIgnoreCase("set");
    }

    private boolean supportsChangeFlags(String subCommand) {
        return subCommand.equalsIgnoreCase("add")
                || subCommand.equalsIgnoreCase("remove")
                || subCommand.equalsIgnoreCase("take")
                || subCommand.equalsIgnoreCase("set");
    }

    /**
     * Counts the sub command, name and amount, plus up to two flags.
     */
    private boolean hasCreditChangeArguments(String[] args) {
        return args.length >= 3 && args.length <= 5;
    }

    /**
     * A missing or empty AmountSuggestions setting falls back to the fixed list below.
     */
    private List<String> getAmountSuggestions() {
        List<String> suggestions = pl.getSettings().getStringList("Settings.Commands.AmountSuggestions");
        if (suggestions == null || suggestions.isEmpty()) {
            return Arrays.asList("10", "25", "50", "100", "250", "500", "1000");
        }
        return suggestions;
    }

    /**
     * Counts the sub command and name, plus up to two flags.
     */
    private boolean hasResetArguments(String[] args) {
        return args.length >= 2 && args.length <= 4;
    }

    /**
     * Reports the invalid flags together with the flag text from CreditCommandFlags.confirmFlag,
     * then returns false so the caller stops before touching any balance.
     */
    private boolean ensureFlagsValid(CommandSender sender, CreditCommandFlags flags) {
        if (flags.isValid()) {
            return true;
        }
        pl.getMessenger().send(sender, "Command.InvalidFlag",
                "%flags%", flags.invalidFlagsText(),
                "%confirm_flag%", CreditCommandFlags.confirmFlag(pl));
        return false;
    }

    /**
     * An exact online name match is preferred; otherwise Bukkit resolves the name to an
     * OfflinePlayer, so callers always get a target object and do no null check.
     */
    private OfflinePlayer getOfflinePlayer(String name) {
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        return Bukkit.getOfflinePlayer(name);
    }

    /**
     * When getName() returns null, the name typed in the command is shown instead.
     */
    private String getDisplayName(OfflinePlayer player, String fallbackName) {
        return player.getName() == null ? fallbackName : player.getName();
    }

    private List<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /**
     * Case-insensitive prefix match that keeps each value's original casing; an empty partial
     * returns every value, and "RE" matches "remove", "reset" and "reload" among the sub commands.
     */
    private List<String> filter(List<String> values, String partial) {
        List<String> completions = new ArrayList<>();
        String lowerPartial = partial.toLowerCase();
        for (String value : values) {
            if (value.toLowerCase().startsWith(lowerPartial)) {
                completions.add(value);
            }
        }
        return completions;
    }
}
