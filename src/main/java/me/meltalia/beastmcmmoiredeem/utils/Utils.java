/*
 * Extends the shared BUtils helper with this plugin's prefix lookup, %prefix%/%player%
 * substitution and colored console logging.
 */
package me.meltalia.beastmcmmoiredeem.utils;

import me.meltalia.beastlib.utils.BUtils;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class Utils extends BUtils<BeastMcMMORedeemPlugin> implements Listener {
    private final BeastMcMMORedeemPlugin pl;

    public Utils(BeastMcMMORedeemPlugin pl) {
        super(pl);
        this.pl = pl;
    }

    public String getPrefix() {
        // Reads through the static plugin instance rather than the pl field, and returns a
        // built-in prefix when either the instance or its messages is null.
        if (BeastMcMMORedeemPlugin.getInstance() == null || BeastMcMMORedeemPlugin.getInstance().getMessages() == null) {
            return "&7[&4Beast&bMcMMORedeem&7]";
        }
        return BeastMcMMORedeemPlugin.getInstance().getMessages().getString("Prefix", "&7[&4&lBeast&b&lMcMMORedeem&7]");
    }

    public String setPlaceholders(CommandSender sender, String message) {
        String formatted = message == null ? "" : message;
        formatted = formatted.replace("%prefix%", getPrefix());
        // %player% is only replaced for Player senders; for other senders it stays literal.
        if (sender instanceof Player) {
            formatted = formatted.replace("%player%", sender.getName());
        }
        return setColor(formatted);
    }

    public void sendLog(String message) {
        // Console output gets the prefix and is colored through the inherited setColor.
        pl.getServer().getConsoleSender().sendMessage(setColor(getPrefix() + " " + message));
    }
}
