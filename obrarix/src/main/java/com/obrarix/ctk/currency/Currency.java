/*
 * Defines a currency: its names, symbol, display format, economy, payment and transaction
 * settings, and balance operations that each return a Transaction record. The add, remove and set
 * overloads that take an acting sender default to ignoring it and calling the three-argument
 * forms, so an implementation can override them to use the actor. getOutputBalance fills the
 * format's output template with the symbol and the user's current balance.
 */
package com.obrarix.ctk.currency;

import com.obrarix.ctk.currency.settings.Economy;
import com.obrarix.ctk.currency.settings.Transactions;
import com.obrarix.ctk.currency.settings.payment.Payments;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.libs.common.util.ReplaceUtils;

import java.math.BigDecimal;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Currency {
    @NotNull
    String getName(boolean plural);

    /**
     * The no-argument form returns the plural name.
     */
    @NotNull
    default String getName() {
        return getName(true);
    }

    @NotNull
    String getSymbol();

    @NotNull
    Format getFormat();

    @NotNull
    Economy getEconomy();

    @NotNull
    Payments getPayments();

    @NotNull
    Transactions getTransactions();

    @NotNull
    Transaction addBalance(final CTKUser user, final BigDecimal amount, final @Nullable String reason);

    /**
     * The actor is dropped here; only an override can record or check it.
     */
    @NotNull
    default Transaction addBalance(final @Nullable CommandSender actor, final CTKUser user, final BigDecimal amount, final @Nullable String reason) {
        return addBalance(user, amount, reason);
    }

    @NotNull
    Transaction removeBalance(final CTKUser user, final BigDecimal amount, final @Nullable String reason);

    @NotNull
    default Transaction removeBalance(final @Nullable CommandSender actor, final CTKUser user, final BigDecimal amount, final @Nullable String reason) {
        return removeBalance(user, amount, reason);
    }

    @NotNull
    Transaction setBalance(final CTKUser user, final BigDecimal amount, final @Nullable String reason);

    @NotNull
    default Transaction setBalance(final @Nullable CommandSender actor, final CTKUser user, final BigDecimal amount, final @Nullable String reason) {
        return setBalance(user, amount, reason);
    }

    /**
     * The paying side is given as a command sender rather than a user.
     */
    @NotNull
    Transaction transferBalance(final CommandSender sender, final CTKUser receiver, final BigDecimal amount, final @Nullable String reason);

    @NotNull
    BigDecimal getBalance(final @NotNull CTKUser user);

    long getTopPosition(final @NotNull CTKUser user);

    @NotNull
    default String getOutputBalance(final CTKUser user) {
        final String output = getFormat().getOutput();

        // The amount is the raw BigDecimal.toString text, so the decimals, rounding, trimming and
        // suffix settings of getFormat are not applied in this template.
        return ReplaceUtils.replaceEach(
                new String[]{"{symbol}", "{amount}"},
                new String[]{getSymbol(), getBalance(user).toString()},
                output
        );
    }
}
