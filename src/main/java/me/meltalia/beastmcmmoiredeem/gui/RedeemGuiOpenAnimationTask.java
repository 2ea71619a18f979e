/*
 * Runs a repeating Bukkit task that copies the menu's final items into the open Gui one row at a
 * time, filling it from top to bottom. The caller fills the Gui with placeholders, then calls
 * start once. The first step runs after one step's delay, and each later step follows after the
 * same delay. The task stops after the last row, or as soon as the player's top inventory is no
 * longer this Gui.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.Map;

import me.meltalia.beastlib.lib.tgui.gui.guis.Gui;
import me.meltalia.beastlib.lib.tgui.gui.guis.GuiItem;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Puts the redeem menu's final items back over the placeholders, one row per step.
 */
public class RedeemGuiOpenAnimationTask {

    private final BeastMcMMORedeemPlugin pl;
    private final Player player;
    private final Gui gui;
    private final Map<Integer, GuiItem> finalItems;
    private final RedeemGuiAnimationSettings settings;
    private final int rows;

    public RedeemGuiOpenAnimationTask(BeastMcMMORedeemPlugin pl, Player player, Gui gui, Map<Integer, GuiItem> finalItems,
                                      RedeemGuiAnimationSettings settings, int rows) {
        this.pl = pl;
        this.player = player;
        this.gui = gui;
        this.finalItems = finalItems;
        this.settings = settings;
        this.rows = rows;
    }

    public void start() {
        new BukkitRunnable() {
            private int row;

            @Override
            public void run() {
                // If the player closes or switches menus, the animation ends and nothing more is
                // written into a Gui they no longer see.
                if (player.getOpenInventory().getTopInventory() != gui.getInventory()) {
                    cancel();
                    return;
                }

                for (Map.Entry<Integer, GuiItem> entry : finalItems.entrySet()) {
                    // Slot / 9 gives the row, so slot 22 is placed on the third step (row 2). Null
                    // keys are skipped.
                    if (entry.getKey() != null && entry.getKey().intValue() / 9 == row) {
                        gui.setItem(entry.getKey().intValue(), entry.getValue());
                    }
                }
                gui.update();
                row++;
                if (row >= rows) {
                    cancel();
                }
            }
        }.runTaskTimer(pl, settings.getTicksPerStep(), settings.getTicksPerStep());
    }
}
