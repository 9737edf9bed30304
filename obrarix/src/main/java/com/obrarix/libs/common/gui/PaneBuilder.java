/*
 * Base builder wrapping a Pane, with helpers that set its click handler and compare panes by UUID.
 */
package com.obrarix.libs.common.gui;

import com.obrarix.libs.common.builder.Builder;
import com.obrarix.libs.inventory.pane.Pane;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.jetbrains.annotations.NotNull;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class PaneBuilder<P extends Pane, B extends PaneBuilder<P, B>> implements Builder<P, B> {
    protected final P value;

    @NotNull
    public B setAction(Consumer<InventoryClickEvent> consumer) {
        this.value.setOnClick(consumer);
        return instance();
    }

    @NotNull
    public B setAction(Function<P, Consumer<InventoryClickEvent>> function) {
        // The function receives the wrapped pane, so the handler can be built with access to it;
        // its result then goes through the consumer overload.
        return setAction(function.apply(this.value));
    }

    public boolean compare(P pane) {
        // Equality is by UUID only; a null argument pane throws NullPointerException.
        return Objects.equals(this.value.getUUID(), pane.getUUID());
    }
}
