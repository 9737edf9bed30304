/*
 * Extends the library's base transaction with an optional reason, a creation time in epoch
 * milliseconds and an id. The amount, balance, type, success flag, sender and receiver are copied
 * from a given transaction. The two-argument constructor stamps the current time and uses -1 as
 * the id; both values keep chained setters so they can be replaced later.
 */
package com.obrarix.ctk.currency;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.jetbrains.annotations.Nullable;

@Getter
@Accessors(chain = true)
public class Transaction extends com.obrarix.libs.vault.economy.Transaction {

    private final @Nullable String reason;
    @Setter
    private long createdAt;
    @Setter
    private long transactionId;

    public Transaction(
            final com.obrarix.libs.vault.economy.Transaction transaction,
            final @Nullable String reason
    ) {
        this(transaction, reason, System.currentTimeMillis(), -1L);
    }

    public Transaction(
            final com.obrarix.libs.vault.economy.Transaction transaction,
            final @Nullable String reason,
            final long createdAt,
            final long transactionId
    ) {
        // The values are copied at construction, so later setter calls on the source transaction
        // do not change this one.
        super(transaction.getAmount(), transaction.getBalance(), transaction.getType());
        setSuccessful(transaction.isSuccessful());
        setSender(transaction.getSender());
        setReceiver(transaction.getReceiver());
        this.reason = reason;
        this.createdAt = createdAt;
        this.transactionId = transactionId;
    }

}
