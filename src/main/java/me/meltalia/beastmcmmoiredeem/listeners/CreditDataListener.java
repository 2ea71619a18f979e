/*
 * Ties each player's credit data to their session: joining starts an asynchronous load from the
 * credit storage, and quitting starts an asynchronous save that then unloads the data.
 */
package me.meltalia.beastmcmmoiredeem.listeners;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class CreditDataListener implements Listener {

    private final BeastMcMMORedeemPlugin pl;

    public CreditDataListener(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        pl.getCreditStorage().loadAsync(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pl.getCreditStorage().saveAndUnloadAsync(event.getPlayer());
    }
}
