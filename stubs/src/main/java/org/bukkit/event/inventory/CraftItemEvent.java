// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(Inventory inventory, HumanEntity whoClicked, InventoryType.SlotType slotType, int rawSlot, ItemStack currentItem) {
        super(inventory, whoClicked, slotType, rawSlot, currentItem);
    }
}
