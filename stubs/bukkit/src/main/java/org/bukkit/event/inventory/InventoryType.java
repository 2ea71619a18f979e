// Stand-in for the Bukkit API: inventory kinds and their sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), WORKBENCH(10), BREWING(5), HOPPER(5), PLAYER(41), CRAFTING(5);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return size;
    }
}
