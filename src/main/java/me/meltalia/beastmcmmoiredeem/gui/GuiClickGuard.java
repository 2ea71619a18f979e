/*
 * Filters repeated inventory clicks. For each player UUID, shouldHandle records the action key
 * plus raw slot and the time in nanoseconds. A click is rejected only when it repeats the same key
 * and slot within 75 ms. Calls with no event, or clicks by non-players, always pass. The static
 * map is shared by every menu and keeps one entry per player who has clicked.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

final class GuiClickGuard {

    private static final long DUPLICATE_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(75L);
    private static final Map<UUID, ClickStamp> LAST_CLICKS = new ConcurrentHashMap<UUID, ClickStamp>();

    private GuiClickGuard() {
    }

    static boolean shouldHandle(InventoryClickEvent event, String actionKey) {
        if (event == null || !(event.getWhoClicked() instanceof Player)) {
            return true;
        }

        Player player = (Player) event.getWhoClicked();
        String key = actionKey + ":" + event.getRawSlot();
        long now = System.nanoTime();
        // put replaces the stamp even when the click is rejected, so a rapid stream stays
        // suppressed while each gap is under 75 ms. E.g. of clicks at 0, 60 and 120 ms, only the
        // first passes.
        ClickStamp previous = LAST_CLICKS.put(player.getUniqueId(), new ClickStamp(key, now));
        return previous == null
                || !previous.key.equals(key)
                || now - previous.timestamp > DUPLICATE_WINDOW_NANOS;
    }

    private static final class ClickStamp {
        private final String key;
        private final long timestamp;

        private ClickStamp(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }
}
