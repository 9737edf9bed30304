// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, ANVIL, BREWING, CRAFTING, WORKBENCH, PLAYER;

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
