/*
 * Turns keys from the plugin's messages file into colored text for command senders. format first
 * replaces the fixed placeholders: prefixes, command names taken from the first non-empty
 * configured alias, and the silent and confirm flags. It then applies the caller's replacement
 * pairs in order, then color codes. send and sendList look up a path and deliver the result. A
 * missing key shows the path itself.
 */
package me.meltalia.beastmcmmoiredeem.utils;

import java.util.ArrayList;
import java.util.List;

import me.meltalia.beastlib.utils.BUtils;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.command.CommandSender;

public class Messages {

    private final BeastMcMMORedeemPlugin pl;

    public Messages(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public void send(CommandSender sender, String path, String... replacements) {
        sender.sendMessage(format(getString(path), replacements));
    }

    /**
     * When no lines come back for the path, falls back to send, which treats the path as a single
     * string.
     */
    public void sendList(CommandSender sender, String path, String... replacements) {
        List<String> lines = getStringList(path, replacements);
        if (lines.isEmpty()) {
            send(sender, path, replacements);
            return;
        }
        for (String line : lines) {
            sender.sendMessage(line);
        }
    }

    public String format(String message, String... replacements) {
        String formatted = message == null ? "" : message;
        // Fixed placeholders are expanded before the caller's pairs, so a replacement value that
        // contains "%prefix%" stays literal.
        formatted = formatted.replace("%prefix%", getString("Prefix"));
        formatted = formatted.replace("%errorprefix%", getString("ErrorPrefix"));
        formatted = formatted.replace(
                "%admin_command%",
                getCommandDisplay("beastmcmmoredeem", "Settings.Commands.Admin.Aliases")
        );
        formatted = formatted.replace(
                "%credits_command%",
                getCommandDisplay("mcmmocredits", "Settings.Commands.Credits.Aliases")
        );
        formatted = formatted.replace(
                "%redeem_command%",
                getCommandDisplay("mcmmoredeem", "Settings.Commands.Redeem.Aliases")
        );
        formatted = formatted.replace(
                "%silent_flag%",
                pl.getSettings().getString("Settings.Commands.SilentFlag", "-s")
        );
        formatted = formatted.replace(
                "%confirm_flag%",
                pl.getSettings().getString("Settings.Commands.Confirmations.ConfirmFlag", "--confirm")
        );

        if (replacements != null) {
            // Replacements are read as key/value pairs and an odd trailing key is ignored:
            // ("%player%", "Alex", "%x%") applies only the first pair.
            for (int i = 0; i + 1 < replacements.length; i += 2) {
                formatted = formatted.replace(replacements[i], replacements[i + 1]);
            }
        }

        return color(formatted);
    }

    public String getString(String path) {
        // Uses the path as the default value, so a missing message shows its key.
        return pl.getMessages().getString(path, path);
    }

    public String getString(String path, String... replacements) {
        return format(getString(path), replacements);
    }

    public List<String> getStringList(String path, String... replacements) {
        List<String> lines = pl.getMessages().getStringList(path);
        List<String> formatted = new ArrayList<>();
        if (lines == null) {
            return formatted;
        }
        for (String line : lines) {
            formatted.add(format(line, replacements));
        }
        return formatted;
    }

    /**
     * A null input and a null result from BUtils.setColor both become "".
     */
    public static String color(String message) {
        String formatted = BUtils.setColor(message == null ? "" : message);
        return formatted == null ? "" : formatted;
    }

    /**
     * The first alias that is non-empty after normalizing wins: ["", "/credits"] gives "/credits".
     * With no usable alias, the fallback command is used.
     */
    private String getCommandDisplay(String fallbackCommand, String aliasesPath) {
        List<String> aliases = pl.getSettings().getStringList(aliasesPath);
        if (aliases != null) {
            for (String alias : aliases) {
                String normalized = normalizeCommand(alias);
                if (!normalized.isEmpty()) {
                    return "/" + normalized;
                }
            }
        }
        return "/" + fallbackCommand;
    }

    private String normalizeCommand(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        // Strips any number of leading slashes and the surrounding spaces: " // foo " becomes
        // "foo".
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }
}
