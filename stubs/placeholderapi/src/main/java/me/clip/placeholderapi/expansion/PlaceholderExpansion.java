// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: the members expansions override, and register().
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        // Always null here; PlaceholderAPI instead delegates to onPlaceholderRequest.
        return null;
    }

    public boolean register() {
        if (!canRegister()) {
            return false;
        }
        return PlaceholderAPI.registerExpansion(this);
    }
}
