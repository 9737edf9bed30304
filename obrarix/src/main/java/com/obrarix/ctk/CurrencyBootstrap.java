/*
 * Groups the currency settings as immutable fields: symbol, singular and plural names, and the
 * format, economy, payment and transaction settings. `load` reads the names from the configuration
 * and builds each settings object from its own subsection. A null configuration yields the shared
 * `DEFAULT`, which `BaseProvider` also uses whenever no bootstrap is set.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Format;
import com.obrarix.ctk.currency.settings.Economy;
import com.obrarix.ctk.currency.settings.Transactions;
import com.obrarix.ctk.currency.settings.payment.Payments;
import com.obrarix.libs.file.ConfigurableFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CurrencyBootstrap {

    /**
     * The settings objects here are built from null sections, so each holds only its built-in
     * defaults.
     */
    static final CurrencyBootstrap DEFAULT = new CurrencyBootstrap(
            "$",
            "Coin",
            "Coins",
            new BaseFormat(null),
            new BaseEconomy(null),
            new BasePayments(null),
            new BaseTransactions(null)
    );

    final String symbol;
    final String singleName;
    final String pluralName;
    final Format format;
    final Economy economy;
    final Payments payments;
    final Transactions transactions;

    /**
     * Private, so instances come only from `DEFAULT` or `load`.
     */
    private CurrencyBootstrap(@NotNull String symbol,
                              @NotNull String singleName,
                              @NotNull String pluralName,
                              @NotNull Format format,
                              @NotNull Economy economy,
                              @NotNull Payments payments,
                              @NotNull Transactions transactions) {
        this.symbol = symbol;
        this.singleName = singleName;
        this.pluralName = pluralName;
        this.format = format;
        this.economy = economy;
        this.payments = payments;
        this.transactions = transactions;
    }

    static @NotNull CurrencyBootstrap load(@Nullable ConfigurableFile config) {
        // A null configuration returns the shared default instance rather than a copy of it.
        if (config == null) return DEFAULT;
        String symbol = config.get("config.currency.symbol", DEFAULT.symbol);
        String single = config.get("config.currency.name.single", DEFAULT.singleName);
        String plural = config.get("config.currency.name.plural", DEFAULT.pluralName);

        // Each subsection is passed as returned, and a missing one gives the same defaults as the
        // matching object in `DEFAULT`.
        Format format = new BaseFormat(config.getSection("config.currency.format"));
        Economy economy = new BaseEconomy(config.getSection("config.currency.economy"));
        Payments payments = new BasePayments(config.getSection("config.currency.payments"));
        Transactions transactions = new BaseTransactions(config.getSection("config.currency.transactions"));

        return new CurrencyBootstrap(symbol, single, plural, format, economy, payments, transactions);
    }
}
