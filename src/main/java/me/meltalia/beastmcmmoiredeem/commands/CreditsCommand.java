/*
 * Reports credit balances while credit storage is enabled: the sender's own balance, or another
 * player's balance with an extra permission, with every reply sent as a message key through the
 * plugin's messenger. onCommand picks the branch from the arguments, and onTabComplete offers
 * online player names for the other-player form. The private helpers find the named player, choose
 * the name to show and apply a permission check in which the admin node grants either specific
 * node.
 */
package me.meltalia.beastmcmmoiredeem.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CreditsCommand implements CommandExecutor, TabCompleter {

    private static final String BALANCE_PERMISSION = "BeastMcMMORedeem.Credits.Balance";
    private static final String VIEW_OTHERS_PERMISSION = "BeastMcMMORedeem.Admin.Credits.ViewOthers";

    private final BeastMcMMORedeemPlugin pl;


    public CreditsCommand(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked first, so a disabled store gives the same reply to every form of the
        // command, including help.
        if (!pl.getCreditStorage().isEnabled()) {
            pl.getMessenger().send(sender, "Credits.Disabled");
            return true;
        }

        // Exactly one argument that is neither keyword is read as a player name. This runs before
        // the console check, so a console sender with the permission can look up others. Two or
        // more arguments skip this branch, so "Steve x" falls through to the own-balance path.
        if (args.length == 1 && !args[0].equalsIgnoreCase("balance") && !args[0].equalsIgnoreCase("help")) {
            if (!hasPermission(sender, VIEW_OTHERS_PERMISSION)) {
                pl.getMessenger().send(sender, "Command.NoPermission");
                return true;
            }
            OfflinePlayer target = getOfflinePlayer(args[0]);
            sendOtherBalance(sender, target, args[0]);
            return true;
        }

        // This needs any number of arguments, as long as the first is "help" in any letter case.
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            pl.getMessenger().send(sender, "Command.UsageCredits");
            return true;
        }

        if (!(sender instanceof Player)) {
            pl.getMessenger().send(sender, "Command.PlayerRequired");
            return true;
        }

        if (!hasPermission(sender, BALANCE_PERMISSION)) {
            pl.getMessenger().send(sender, "Command.NoPermission");
            return true;
        }

        Player player = (Player) sender;
        long credits = pl.getCreditStorage().getCredits(player);
        pl.getMessenger().send(sender, "Credits.BalanceSelf", "%credits%", String.valueOf(credits));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && hasPermission(sender, VIEW_OTHERS_PERMISSION)) {
            List<String> completions = new ArrayList<>();
            // Matching is a case-insensitive prefix test, so "st" offers "Steve". Suggestions come
            // only for the first argument.
            String partial = args[0].toLowerCase();

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(partial)) {
                    completions.add(player.getName());
                }
            }

            return completions;
        }
        return Collections.emptyList();
    }

    private void sendOtherBalance(CommandSender sender, OfflinePlayer target, String fallbackName) {
        long credits = pl.getCreditStorage().getCredits(target);
        pl.getMessenger().send(sender,
                "Credits.BalanceOther",
                "%player%",
                getDisplayName(target, fallbackName),
                "%credits%",
                String.valueOf(credits));
    }

    @SuppressWarnings("deprecation")
    private OfflinePlayer getOfflinePlayer(String name) {
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }

        return Bukkit.getOfflinePlayer(name);
    }

    private String getDisplayName(OfflinePlayer player, String fallbackName) {
        // A player found by name can have no stored name, so the typed text is shown in its place.
        return player.getName() == null ? fallbackName : player.getName();
    }

    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("BeastMcMMORedeem.Admin");
    }
}
