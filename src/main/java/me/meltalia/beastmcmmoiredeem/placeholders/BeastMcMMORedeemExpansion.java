/*
 * Exposes a player's credit balance and total credits spent as PlaceholderAPI placeholders under
 * the identifier beastmcmmoredeem, reading both values from the plugin's credit storage.
 */
package me.meltalia.beastmcmmoiredeem.placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.OfflinePlayer;

public class BeastMcMMORedeemExpansion extends PlaceholderExpansion {

    private final BeastMcMMORedeemPlugin pl;

    public BeastMcMMORedeemExpansion(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getIdentifier() {
        return "beastmcmmoredeem";
    }

    @Override
    public String getAuthor() {
        // The author list is rendered in List's toString form, such as [A, B].
        return String.valueOf(pl.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return pl.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        if (player == null || identifier == null) {
            return "";
        }

        // Identifiers match case-insensitively, and both creditsspent and credits_spent map to the
        // spent total.
        if (identifier.equalsIgnoreCase("credits")) {
            return String.valueOf(pl.getCreditStorage().getCredits(player));
        }

        if (identifier.equalsIgnoreCase("creditsspent") || identifier.equalsIgnoreCase("credits_spent")) {
            return String.valueOf(pl.getCreditStorage().getCreditsSpent(player));
        }

        // Returning null tells PlaceholderAPI the identifier is unknown, unlike the empty string
        // returned when the player or identifier is missing.
        return null;
    }
}
