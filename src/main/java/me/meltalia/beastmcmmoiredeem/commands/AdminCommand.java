/*
 * Handles the administrator command: it routes the first argument to a subcommand handler and
 * suggests tab completions by argument position. Each credit change (give, take, set) runs the
 * same steps in order. It checks permission, checks that credits are enabled and validates the
 * arguments. It then parses the trailing flags, reads the current balance and a preview, and
 * passes both through the confirmation step. Only then does it apply the change, write the audit
 * log and message the sender and, unless silenced, the online target. Migration flushes pending
 * saves on the calling thread, runs the copy with Bukkit's async scheduler, and reports back
 * through a main-thread task.
 */
package me.meltalia.beastmcmmoiredeem.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;
import me.meltalia.beastmcmmoiredeem.storage.CreditMigrationResult;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles administrator commands.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for first-argument completion; `onCommand` dispatches through its own switch, so a
     * new subcommand must be added in both places.
     */
    private static final List<String> SUB_COMMANDS = Arrays.asList(
            "help",
            "reload",
            "version",
            "balance",
            "give",
            "take",
            "set",
            "migrate"
    );

    private final BeastMcMMORedeemPlugin pl;

    public AdminCommand(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument list or "help" in any letter case shows the help text instead of
        // dispatching.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing lets "GIVE" or "Give" reach the same case label.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "reload":
                return reload(sender);
            case "version":
                return version(sender);
            case "balance":
                return balance(sender, args);
            case "give":
                return give(sender, args);
            case "take":
                return take(sender, args);
            case "set":
                return set(sender, args);
            case "migrate":
                return migrate(sender, args);
            // Every path in this method returns true, including each handler and this
            // unknown-subcommand branch, so Bukkit never prints the plugin.yml usage string; wrong
            // input is answered only with configured messages.
            default:
                pl.getMessenger().send(sender, "Command.UsageAdmin");
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The argument count picks what is being completed, and the last element of `args` is
        // always the partial word. For example, `give Ste` has two arguments, so online player
        // names starting with "ste" are offered.
        if (args.length == 1) {
            return filter(SUB_COMMANDS, args[0]);
        }
        if (args.length == 2 && isPlayerTargetCommand(args[0])) {
            return filter(getOnlinePlayerNames(), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("migrate")) {
            return filter(Collections.singletonList("yaml"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("migrate")) {
            return filter(Collections.singletonList("mysql"), args[2]);
        }
        if (args.length == 3 && isCreditChangeCommand(args[0])) {
            return filter(getAmountSuggestions(), args[2]);
        }
        // Positions 4 and 5 are the optional flag slots. The flags already typed are parsed from
        // index 3, including the partial word, so for `give Bob 10 -s ""` silent is already set
        // and only the confirm flag is suggested.
        if (args.length >= 4 && args.length <= 5 && isCreditChangeCommand(args[0])) {
            return filter(CreditCommandFlags.remainingSuggestions(pl, args, 3), args[args.length - 1]);
        }
        return Collections.emptyList();
    }

    private boolean reload(CommandSender sender) {
        // When the check fails, `requirePermission` has already sent the denial message, so the
        // handler only needs to stop.
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Reload")) {
            return true;
        }

        pl.reloadPlugin();
        pl.getMessenger().send(sender, "Admin.Reloaded");
        return true;
    }

    private boolean version(CommandSender sender) {
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Version")) {
            return true;
        }

        pl.getMessenger().sendList(sender, "Admin.Version", "%version%", pl.getDescription().getVersion());
        return true;
    }

    private boolean balance(CommandSender sender, String[] args) {
        // The checks short-circuit in order, so only the first failure's message is sent;
        // arguments after the player name are ignored.
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Credits.ViewOthers")
                || !ensureCreditsEnabled(sender)
                || !ensurePlayerArgument(sender, args)) {
            return true;
        }

        // The name from the player slot is looked up online first, then offline (see
        // `getOfflinePlayer`).
        OfflinePlayer target = getOfflinePlayer(args[1]);
        long credits = pl.getCreditStorage().getCredits(target);
        pl.getMessenger().send(sender, "Credits.BalanceOther",
                "%player%", getDisplayName(target, args[1]),
                "%credits%", String.valueOf(credits));
        return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Credits.Give")
                || !ensureCreditsEnabled(sender)
                || !ensureCreditChangeArguments(sender, args, false)) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        // This cannot throw, because `ensureCreditChangeArguments` has already confirmed that
        // `args[2]` parses as a positive long.
        long amount = Long.parseLong(args[2]);
        // Flags are parsed again here to read silent and confirmed; validity was already checked,
        // so `ensureFlagsValid` normally passes.
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        // Both the current balance and the storage's preview value go to the confirmation step.
        // When it returns false, nothing is changed or logged.
        long before = pl.getCreditStorage().getCredits(target);
        long preview = pl.getCreditStorage().previewAddCredits(target, amount);
        if (!pl.getCreditChangeConfirmation()
                .ensureConfirmed(sender, "give", target, amount, before, preview, flags.isConfirmed())) {
            return true;
        }

        // The balance returned by `addCredits` is what gets logged and shown, not `before +
        // amount` computed here.
        long credits = pl.getCreditStorage().addCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "GIVE", target, amount, before, credits, flags.isSilent(), flags.isConfirmed(), "beastmcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsGiven",
                "%player%", getDisplayName(target, args[1]),
                "%amount%", String.valueOf(amount),
                "%credits%", String.valueOf(credits));
        // The target is messaged only when online, not silenced, and not the sender.
        sendTargetMessage(sender, target, flags.isSilent(), "Admin.CreditsGivenTarget",
                "%amount%", String.valueOf(amount),
                "%credits%", String.valueOf(credits));
        return true;
    }

    /**
     * Mirrors `give` with the take preview, the take operation and the TAKE audit label.
     */
    private boolean take(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Credits.Take")
                || !ensureCreditsEnabled(sender)
                || !ensureCreditChangeArguments(sender, args, false)) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long amount = Long.parseLong(args[2]);
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        long before = pl.getCreditStorage().getCredits(target);
        long preview = pl.getCreditStorage().previewTakeCredits(target, amount);
        if (!pl.getCreditChangeConfirmation()
                .ensureConfirmed(sender, "take", target, amount, before, preview, flags.isConfirmed())) {
            return true;
        }

        // The returned balance is used as the result, so any adjustment the storage makes is what
        // the sender and log see.
        long credits = pl.getCreditStorage().takeCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "TAKE", target, amount, before, credits, flags.isSilent(), flags.isConfirmed(), "beastmcmmoredeem");
        pl.getMessenger().send(sender, "Admin.CreditsTaken",
                "%player%", getDisplayName(target, args[1]),
                "%amount%", String.valueOf(amount),
                "%credits%", String.valueOf(credits));
        sendTargetMessage(sender, target, flags.isSilent(), "Admin.CreditsTakenTarget",
                "%amount%", String.valueOf(amount),
                "%credits%", String.valueOf(credits));
        return true;
    }

    /**
     * Passing true to `ensureCreditChangeArguments` lets zero through, so a balance can be reset
     * to 0.
     */
    private boolean set(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Credits.Set")
                || !ensureCreditsEnabled(sender)
                || !ensureCreditChangeArguments(sender, args, true)) {
            return true;
        }

        OfflinePlayer target = getOfflinePlayer(args[1]);
        long amount = Long.parseLong(args[2]);
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!ensureFlagsValid(sender, flags)) {
            return true;
        }

        long before = pl.getCreditStorage().getCredits(target);
        // The set preview is computed from the amount alone, without the target.
        long preview = pl.getCreditStorage().previewSetCredits(amount);
        if (!pl.getCreditChangeConfirmation()
                .ensureConfirmed(sender, "set", target, amount, before, preview, flags.isConfirmed())) {
            return true;
        }

        long credits = pl.getCreditStorage().setCredits(target, amount);
        pl.getCreditAuditLogger().logCreditChange(sender, "SET", target, amount, before, credits, flags.isSilent(), flags.isConfirmed(), "beastmcmmoredeem");
        // The messages for set carry only the resulting balance; no `%amount%` is substituted.
        pl.getMessenger().send(sender, "Admin.CreditsSet",
                "%player%", getDisplayName(target, args[1]),
                "%credits%", String.valueOf(credits));
        sendTargetMessage(sender, target, flags.isSilent(), "Admin.CreditsSetTarget",
                "%credits%", String.valueOf(credits));
        return true;
    }

    private boolean migrate(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "BeastMcMMORedeem.Admin.Migrate")) {
            return true;
        }
        // Exactly `migrate yaml mysql` is accepted, in any letter case, with no extra arguments or
        // flags.
        if (args.length != 3 || !args[1].equalsIgnoreCase("yaml") || !args[2].equalsIgnoreCase("mysql")) {
            pl.getMessenger().send(sender, "Admin.MigrationUsage");
            return true;
        }

        // Flush pending saves so the YAML source data is up to date before migrating.
        pl.getCreditStorage().flushPendingSaves();
        // The start message is sent before the task is scheduled, so the sender sees it even
        // though the result arrives later.
        pl.getMessenger().send(sender, "Admin.MigrationStarted");
        Bukkit.getScheduler().runTaskAsynchronously(pl, new Runnable() {
            @Override
            public void run() {
                // The migration itself runs on an async scheduler thread, so the server tick is
                // not held while records are copied.
                final CreditMigrationResult result = pl.getCreditStorage().migrateYamlToMySql();
                // The result is handed back to the main thread before audit logging and messaging.
                // `sender` is captured from the enclosing method and may no longer be online when
                // this runs.
                Bukkit.getScheduler().runTask(pl, new Runnable() {
                    @Override
                    public void run() {
                        pl.getCreditAuditLogger().logMigration(sender, "yaml", "mysql", result);
                        // A running result is checked first, so that case gets its own message
                        // rather than a failure report with counts.
                        if (result.isRunning()) {
                            pl.getMessenger().send(sender, "Admin.MigrationAlreadyRunning");
                        } else if (result.isSuccess()) {
                            pl.getMessenger().send(sender, "Admin.MigrationComplete",
                                    "%scanned%", String.valueOf(result.getScanned()),
                                    "%migrated%", String.valueOf(result.getMigrated()),
                                    "%failed%", String.valueOf(result.getFailed()));
                        } else {
                            pl.getMessenger().send(sender, "Admin.MigrationFailed",
                                    "%message%", result.getMessage(),
                                    "%scanned%", String.valueOf(result.getScanned()),
                                    "%migrated%", String.valueOf(result.getMigrated()),
                                    "%failed%", String.valueOf(result.getFailed()));
                        }
                    }
                });
            }
        });
        return true;
    }

    private void sendHelp(CommandSender sender) {
        // Help is shown to anyone holding the umbrella permission or any single admin permission;
        // everyone else gets the no-permission message.
        if (!hasAnyAdminPermission(sender)) {
            pl.getMessenger().send(sender, "Command.NoPermission");
            return;
        }
        pl.getMessenger().sendList(sender, "Help.Admin");
    }

    private boolean ensureCreditsEnabled(CommandSender sender) {
        if (pl.getCreditStorage().isEnabled()) {
            return true;
        }

        pl.getMessenger().send(sender, "Credits.Disabled");
        return false;
    }

    private boolean ensurePlayerArgument(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            return true;
        }
        pl.getMessenger().send(sender, "Command.PlayerRequired");
        return false;
    }

    /**
     * The checks run in order: a missing player gives PlayerRequired, and more than five arguments
     * reports only the last one as an invalid flag. Unrecognised flags come next, then the amount.
     * For example, `give Bob` fails at the amount step, while `give Bob 10 -s --confirm` has five
     * arguments and passes.
     */
    private boolean ensureCreditChangeArguments(CommandSender sender, String[] args, boolean allowZero) {
        if (args.length < 2) {
            pl.getMessenger().send(sender, "Command.PlayerRequired");
            return false;
        }
        if (args.length > 5) {
            pl.getMessenger().send(sender, "Command.InvalidFlag",
                    "%flags%", args[args.length - 1],
                    "%confirm_flag%", CreditCommandFlags.confirmFlag(pl));
            return false;
        }

        // With fewer than four arguments the loop inside `parse` does not run, so the result is
        // valid with no flags.
        CreditCommandFlags flags = CreditCommandFlags.parse(pl, args, 3);
        if (!flags.isValid()) {
            pl.getMessenger().send(sender, "Command.InvalidFlag",
                    "%flags%", flags.invalidFlagsText(),
                    "%confirm_flag%", CreditCommandFlags.confirmFlag(pl));
            return false;
        }
        if (args.length >= 3 && isValidAmount(args[2], allowZero)) {
            return true;
        }

        // Set gets its own message because its rule is "zero or more" rather than "more than
        // zero".
        pl.getMessenger().send(sender, allowZero ? "Command.InvalidSetAmount" : "Command.InvalidAmount");
        return false;
    }

    /**
     * Non-numeric text and values outside the long range both raise `NumberFormatException` and
     * count as invalid. With `allowZero` false, "0" is rejected; "-5" is rejected either way.
     */
    private boolean isValidAmount(String rawValue, boolean allowZero) {
        try {
            long amount = Long.parseLong(rawValue);
            return allowZero ? amount >= 0 : amount > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private boolean requirePermission(CommandSender sender, String permission) {
        // The umbrella `BeastMcMMORedeem.Admin` node grants every subcommand in addition to its
        // specific node.
        if (sender.hasPermission(permission) || sender.hasPermission("BeastMcMMORedeem.Admin")) {
            return true;
        }

        pl.getMessenger().send(sender, "Command.NoPermission");
        return false;
    }

    private boolean hasAnyAdminPermission(CommandSender sender) {
        if (sender.hasPermission("BeastMcMMORedeem.Admin")) {
            return true;
        }

        // These are the same nodes the handlers check; a node added to a handler should also be
        // listed here or help stays hidden from holders of only that node.
        for (String permission : Arrays.asList(
                "BeastMcMMORedeem.Admin.Reload",
                "BeastMcMMORedeem.Admin.Version",
                "BeastMcMMORedeem.Admin.Credits.ViewOthers",
                "BeastMcMMORedeem.Admin.Credits.Give",
                "BeastMcMMORedeem.Admin.Credits.Take",
                "BeastMcMMORedeem.Admin.Credits.Set",
                "BeastMcMMORedeem.Admin.Migrate"
        )) {
            if (sender.hasPermission(permission)) {
                return true;
            }
        }

        return false;
    }

    private boolean isPlayerTargetCommand(String subCommand) {
        return subCommand.equalsIgnoreCase("balance")
                || subCommand.equalsIgnoreCase("give")
                || subCommand.equalsIgnoreCase("take")
                || subCommand.equalsIgnoreCase("set");
    }

    private boolean isCreditChangeCommand(String subCommand) {
        return subCommand.equalsIgnoreCase("give")
                || subCommand.equalsIgnoreCase("take")
                || subCommand.equalsIgnoreCase("set");
    }

    private List<String> getAmountSuggestions() {
        // A null or empty configured list falls back to the built-in amounts.
        List<String> suggestions = pl.getSettings().getStringList("Settings.Commands.AmountSuggestions");
        if (suggestions != null && !suggestions.isEmpty()) {
            return suggestions;
        }
        return Arrays.asList("10", "25", "50", "100", "250", "500", "1000");
    }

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
     * Nothing is sent when silent, when the target is offline (`getPlayer` returns null), or when
     * the target issued the command, since they already got the sender message.
     */
    private void sendTargetMessage(CommandSender sender, OfflinePlayer target, boolean silent, String path, String... replacements) {
        if (silent) {
            return;
        }

        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && !onlineTarget.equals(sender)) {
            pl.getMessenger().send(onlineTarget, path, replacements);
        }
    }

    private OfflinePlayer getOfflinePlayer(String name) {
        // Prefer an exact online match, then fall back to Bukkit's offline lookup.
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        return Bukkit.getOfflinePlayer(name);
    }

    /**
     * Players the server has never seen can have a null name, so the name as typed is shown
     * instead.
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
     * Matching is a case-insensitive prefix test, but values keep their own case and order; an
     * empty partial matches everything.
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
