/*
 * Builds a one-by-one ToggleButton pane with a chosen starting state and keeps the slot where it
 * belongs. setItem assigns the item for the enabled or the disabled state. The of factories accept
 * a Slot or x and y coordinates, and use CommonServices.getPlugin when no plugin is given.
 */
package com.obrarix.libs.common.gui;

import com.obrarix.libs.common.CommonServices;
import com.obrarix.libs.inventory.gui.GuiItem;
import com.obrarix.libs.inventory.pane.component.ToggleButton;
import com.obrarix.libs.inventory.pane.util.Slot;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class ButtonBuilder extends PaneBuilder<ToggleButton, ButtonBuilder> {

    @NotNull
    private final Slot slot;

    ButtonBuilder(Plugin plugin, Slot slot, boolean value) {
        // The pane is width 1 and height 1; the boolean goes straight to ToggleButton.
        super(new ToggleButton(1, 1, value, plugin));

        // The slot is only stored here; this builder never places the button, and callers read it
        // through getSlot.
        this.slot = slot;
    }

    @NotNull
    @Contract("_, _ -> this")
    public ButtonBuilder setItem(GuiItem item, boolean isEnabled) {
        // true sets the enabled item and false the disabled one, replacing any item previously set
        // for that state.
        if (isEnabled) {
            this.value.setEnabledItem(item);
            return this;
        }

        this.value.setDisabledItem(item);
        return this;
    }

    @Override
    @NotNull
    @Contract("-> this")
    public ButtonBuilder instance() {
        return this;
    }

    @NotNull
    public Slot getSlot() {
        return this.slot;
    }

    @Contract("_, _, _ -> new")
    public static ButtonBuilder of(Plugin plugin, Slot slot, boolean value) {
        return new ButtonBuilder(plugin, slot, value);
    }

    @Contract("_, _ -> new")
    public static ButtonBuilder of(Slot slot, boolean value) {
        return of(CommonServices.getPlugin(), slot, value);
    }

    @Contract("_, _, _, _ -> new")
    public static ButtonBuilder of(Plugin plugin, int x, int y, boolean value) {
        // Example: x 2 and y 1 become Slot.fromXY(2, 1).
        return of(plugin, Slot.fromXY(x, y), value);
    }

    @Contract("_, _, _ -> new")
    public static ButtonBuilder of(int x, int y, boolean value) {
        return of(Slot.fromXY(x, y), value);
    }
}
