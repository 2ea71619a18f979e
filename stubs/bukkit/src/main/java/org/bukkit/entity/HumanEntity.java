// Stand-in for the Bukkit API: opening and closing inventory menus.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends Entity {
    InventoryView openInventory(Inventory inventory);

    // The open menu's view; with no menu open, a view of the player's own (empty) crafting inventory.
    InventoryView getOpenInventory();

    void closeInventory();

    boolean isSleeping();
}
