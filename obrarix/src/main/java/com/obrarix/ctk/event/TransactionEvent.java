/*
 * A Bukkit event that carries the sender, the receiver, the transaction, and the balance before
 * and after it. Lombok generates the constructor and the getters, and call() hands the event to
 * the plugin manager so that registered listeners run.
 */
package com.obrarix.ctk.event;

import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * RequiredArgsConstructor takes the five final instance fields in their declared order; the static
 * handler list is not a parameter.
 */
@Getter
@RequiredArgsConstructor
public class TransactionEvent extends Event {

    @Getter
    private static final HandlerList handlerList = new HandlerList();

    private final CTKUser sender;
    private final CTKUser receiver;
    private final Transaction transaction;
    private final BigDecimal initialBalance;
    private final BigDecimal finalBalance;

    public void call() {
        Bukkit.getPluginManager().callEvent(this);
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return handlerList;
    }

}
