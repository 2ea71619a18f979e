// Stand-in for the Bukkit API: a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Raw slot 27 of a 27-slot chest gives 0 here; Bukkit gives 9.
     */
    public int getSlot() {
        int size = getView().getTopInventory().getSize();
        return rawSlot < size ? rawSlot : rawSlot - size;
    }

    // The top inventory for its slots; null outside it (the stand-in has no player inventory).
    public Inventory getClickedInventory() {
        Inventory top = getView().getTopInventory();
        return rawSlot >= 0 && rawSlot < top.getSize() ? top : null;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(rawSlot);
    }

    public InventoryAction getAction() {
        return action;
    }
}
