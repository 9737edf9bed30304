package com.obrarix.libs.vault.economy;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.Nullable;

/**
 * Result of an economy call: the amount asked for, the balance after the call (or the unchanged
 * balance when it failed) and the kind of change. Setters return this.
 */
@Getter
@Setter
@Accessors(chain = true)
@RequiredArgsConstructor
public class Transaction {

    private final BigDecimal amount;
    private final BigDecimal balance;
    private final Type type;
    private boolean successful;
    private @Nullable CommandSender sender;
    private @Nullable OfflinePlayer receiver;

    public enum Type {
        DEPOSIT, WITHDRAW, SET
    }
}
