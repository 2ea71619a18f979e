/*
 * Catches chat from players who have a pending skill assignment. It hides the message from public
 * chat and hands its text to the redeem manager on the main server thread, which reads it as the
 * amount to redeem.
 */
package me.meltalia.beastmcmmoiredeem.listeners;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class RedeemChatListener implements Listener {

    private final BeastMcMMORedeemPlugin pl;

    public RedeemChatListener(BeastMcMMORedeemPlugin pl) {
        this.pl = pl;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        final String message = event.getMessage();

        if (!pl.getRedeemManager().hasPendingAssignment(player)) {
            return;
        }

        // Cancelling keeps the typed amount out of public chat, even though it is processed later.
        event.setCancelled(true);

        // AsyncPlayerChatEvent fires off the main thread, so the mcMMO and credit work is
        // scheduled as a main-thread task, using the captured final player and message.
        Bukkit.getScheduler().runTask(pl, new Runnable() {
            @Override
            public void run() {
                pl.getRedeemManager().handleChat(player, message);
            }
        });
    }
}
