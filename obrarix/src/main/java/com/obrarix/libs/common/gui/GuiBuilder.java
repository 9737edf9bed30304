/*
 * Base builder for a Gui that owns a PaginatedPane, into which child panes are added at a page
 * index and an explicit slot. Each add runs the optional configurators on the child first,
 * skipping null entries, then inserts it, so configuration always happens before placement.
 * Subclasses define page switching and how the GUI is shown to a player.
 */
package com.obrarix.libs.common.gui;

import com.obrarix.libs.common.builder.Builder;
import com.obrarix.libs.common.util.ArrayUtils;
import com.obrarix.libs.inventory.gui.GuiItem;
import com.obrarix.libs.inventory.gui.type.util.Gui;
import com.obrarix.libs.inventory.pane.OutlinePane;
import com.obrarix.libs.inventory.pane.PaginatedPane;
import com.obrarix.libs.inventory.pane.Pane;
import com.obrarix.libs.inventory.pane.util.Slot;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.HumanEntity;
import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class GuiBuilder<G extends Gui, B extends GuiBuilder<G, B>> implements Builder<G, B> {
    protected final PaginatedPane pane;
    @Getter
    protected final G value;

    @Deprecated
    @SafeVarargs
    public final <P extends Pane> B addPane(int index, P pane, Consumer<P>... consumers) {
        // Always throws IllegalArgumentException whatever the arguments; the slot-taking overload
        // is the working form.
        throw new IllegalArgumentException("Pane placement is explicit in IF 0.12. Use addPane(index, slot, pane, ...) instead.");
    }

    @SafeVarargs
    @SuppressWarnings({"varargs", "unchecked"})
    public final <P extends Pane> B addPane(int index, Slot slot, P pane, Consumer<P>... consumers) {
        Objects.requireNonNull(slot);
        Objects.requireNonNull(pane);

        // Configurators run in array order before insertion; null entries are skipped.
        for (Consumer<P> consumer : ArrayUtils.toList(consumers)) {
            if (consumer != null) consumer.accept(pane);
        }

        // index selects the page of the paginated pane that receives the child at the given slot.
        this.pane.addPane(index, slot, pane);

        return instance();
    }

    @SafeVarargs
    @SuppressWarnings({"varargs", "unchecked"})
    public final B addSingleItem(int index, int x, int y, GuiItem item, Consumer<OutlinePane>... consumers) {
        // A fresh 1x1 outline pane; the consumers run before the item is added, and the pane is
        // then placed at Slot.fromXY(x, y).
        OutlinePane pane = new OutlinePane(1, 1);

        for (Consumer<OutlinePane> consumer : ArrayUtils.toList(consumers)) {
            if (consumer != null) consumer.accept(pane);
        }

        pane.addItem(item);

        return addPane(index, Slot.fromXY(x, y), pane);
    }

    @NotNull
    public final Collection<Pane> getPanes(int index) {
        return this.pane.getPanes(index);
    }

    public abstract void setDisplayedPage(int paneIndex, int page);

    public void setDisplayedPage(int index) {
        // Delegates with paneIndex -1 and the given index as the page.
        setDisplayedPage(-1, index);
    }

    public abstract void showGui(HumanEntity player);
}
