// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's event reads these values from an InventoryView and lets setCurrentItem replace the
 * clicked item; here they are fixed when the event is constructed.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Inventory inventory;
    private final HumanEntity whoClicked;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ItemStack currentItem;
    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory, HumanEntity whoClicked, InventoryType.SlotType slotType, int rawSlot, ItemStack currentItem) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.slotType = slotType;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
    }

    public Inventory getInventory() { return inventory; }

    public HumanEntity getWhoClicked() { return whoClicked; }

    public InventoryType.SlotType getSlotType() { return slotType; }

    public int getRawSlot() { return rawSlot; }

    public ItemStack getCurrentItem() { return currentItem; }

    @Override
    public boolean isCancelled() { return cancelled; }

    /**
     * Bukkit ties cancelling to the event's DENY result; this stub only stores a flag.
     */
    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
