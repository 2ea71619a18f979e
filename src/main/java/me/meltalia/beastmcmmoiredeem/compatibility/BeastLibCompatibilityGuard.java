/*
 * Decides whether the installed BeastLib meets a minimum version and builds the colour-coded
 * warning shown when it does not. isCompatible finds the plug-in by name and checks its declared
 * version with compareVersions, which compares the leading digits of each dotted part.
 * enableFallback prints that warning to the console, and BeastLibUpdateRequiredExecutor sends the
 * same text to command senders.
 */
package me.meltalia.beastmcmmoiredeem.compatibility;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

/**
 * Checks that the installed BeastLib is recent enough for this plug-in.
 */
public class BeastLibCompatibilityGuard {

    private static final String MINIMUM_BEASTLIB_VERSION = "1.0.0";
    private static final String PREFIX = "&7[&4Beast&bMcMMORedeem&7]";

    private final BeastMcMMORedeemPlugin pl;

    public BeastLibCompatibilityGuard(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    public boolean isCompatible() {
        Plugin beastLib = pl.getServer().getPluginManager().getPlugin("BeastLib");
        if (beastLib == null) {
            // An absent BeastLib counts as incompatible.
            return false;
        }
        return compareVersions(beastLib.getDescription().getVersion(), MINIMUM_BEASTLIB_VERSION) >= 0;
    }

    public void enableFallback() {
        Bukkit.getConsoleSender().sendMessage(getUpdateMessage());
    }

    public String getUpdateMessage() {
        return ChatColor.translateAlternateColorCodes('&', PREFIX + " &cBeastLib " + MINIMUM_BEASTLIB_VERSION
                + " or newer is required. Please update BeastLib.");
    }

    // Compares dotted numeric versions part by part; missing parts count as 0
    private int compareVersions(String version, String minimum) {
        // A null version is treated as having no parts, so every part reads as 0 and it fails
        // against 1.0.0.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        String[] minimumParts = minimum.split("\\.");
        // Example: "1.0" against "1.0.0" pads the third part with 0 and returns 0, so it passes;
        // "0.9.5" returns a negative value at the first part.
        for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
            int part = i < parts.length ? leadingNumber(parts[i]) : 0;
            int minimumPart = i < minimumParts.length ? leadingNumber(minimumParts[i]) : 0;
            if (part != minimumPart) {
                return Integer.compare(part, minimumPart);
            }
        }
        return 0;
    }

    private int leadingNumber(String part) {
        int end = 0;
        // Reading at most nine digits keeps parseInt within int range; "2-SNAPSHOT" gives 2 and
        // "beta" gives 0.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
