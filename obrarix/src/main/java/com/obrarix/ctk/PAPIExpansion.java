/*
 * Turns PlaceholderAPI requests under the "ctk" identifier into strings taken from the plugin's
 * currency, user cache and transaction database. onRequest first lower-cases the key and answers
 * the three currency-wide keys, which need no player. For the other keys it looks the player up in
 * the user cache only: an uncached player gets a per-key default from defaultValue, and a cached
 * one is passed to helpers that each read the newest transaction through findLastTransaction.
 * Amounts go through normalize so they print without exponent or trailing zeros. Each per-player
 * key exists with and without a "player_" prefix, and both forms return the same value.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PAPIExpansion extends PlaceholderExpansion {

    /**
     * Fallback for text placeholders when there is no transaction or no cached user; ZERO plays
     * the same role for numeric ones.
     */
    private static final String NONE = "none";
    private static final String ZERO = "0";

    private final CyberTokens main;

    PAPIExpansion(@NotNull CyberTokens main) {
        this.main = Objects.requireNonNull(main, "main");
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ctk";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Dev & Sample Dev";
    }

    @Override
    public @NotNull String getVersion() {
        return main.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        // The English locale keeps case folding independent of the server's default locale, so "
        // Balance " and "balance" resolve to the same key.
        final String key = params.trim().toLowerCase(Locale.ENGLISH);
        if (key.isEmpty()) {
            return "";
        }

        // These keys are checked before the user lookup so they still resolve when player is null.
        switch (key) {
            case "currency_name_single":
                return main.getCurrency().getName(true);
            case "currency_name_plural":
                return main.getCurrency().getName(false);
            case "currency_symbol":
                return main.getCurrency().getSymbol();
            default:
                break;
        }

        // The lookup is cache-only, so a placeholder request never starts a database load; a
        // player who is not cached yet gets defaults.
        final CTKUser user = resolveUser(player);
        if (user == null) {
            // For example, "balance" gives "0", "last_reason" gives the language's no-reason text,
            // and an unknown key gives "".
            return defaultValue(key);
        }

        switch (key) {
            case "player_balance":
            case "balance":
                return normalize(main.getCurrency().getBalance(user));
            case "player_balance_formatted":
            case "balance_formatted":
                return main.getCurrency().getOutputBalance(user);
            case "player_top_position":
            case "top_position":
                // A negative position from the currency is shown as 0.
                return String.valueOf(Math.max(0L, main.getCurrency().getTopPosition(user)));
            case "player_last_transaction":
            case "last_transaction":
                return String.valueOf(lastTransactionId(user));
            case "player_last_type":
            case "last_type":
                return lastType(user);
            case "player_last_reason":
            case "last_reason":
                return lastReason(user);
            case "player_last_sender":
            case "last_sender":
                return lastSender(user);
            case "player_last_amount":
            case "last_amount":
                return lastAmount(user);
            case "player_transactions_count":
            case "transactions_count":
                return String.valueOf(Math.max(0, main.getDatabase().countTransactions(user.getUuid())));
            default:
                // null tells PlaceholderAPI that the key is unknown, whereas the uncached path
                // returns "" for the same key.
                return null;
        }
    }

    private @Nullable CTKUser resolveUser(@Nullable OfflinePlayer player) {
        if (player == null) {
            return null;
        }

        return main.getUserManager().get(player.getUniqueId(), true);
    }

    /**
     * The cases mirror the per-player keys in onRequest, so a key added there needs a case here or
     * uncached players see "".
     */
    private @NotNull String defaultValue(@NotNull String key) {
        switch (key) {
            case "player_balance":
            case "balance":
            case "player_balance_formatted":
            case "balance_formatted":
            case "player_top_position":
            case "top_position":
            case "player_last_transaction":
            case "last_transaction":
            case "player_transactions_count":
            case "transactions_count":
            case "player_last_amount":
            case "last_amount":
                return ZERO;
            case "player_last_type":
            case "last_type":
            case "player_last_sender":
            case "last_sender":
                return NONE;
            case "player_last_reason":
            case "last_reason":
                return main.getLang().getMoneyLogNoReason();
            default:
                return "";
        }
    }

    private long lastTransactionId(@NotNull CTKUser user) {
        final Transaction transaction = findLastTransaction(user);
        return transaction == null ? 0L : Math.max(0L, transaction.getTransactionId());
    }

    private @NotNull String lastReason(@NotNull CTKUser user) {
        final Transaction transaction = findLastTransaction(user);
        if (transaction == null) {
            return main.getLang().getMoneyLogNoReason();
        }

        final String reason = transaction.getReason();
        // A blank or whitespace-only reason counts as having no reason.
        if (reason == null || reason.trim().isEmpty()) {
            return main.getLang().getMoneyLogNoReason();
        }

        return reason;
    }

    private @NotNull String lastType(@NotNull CTKUser user) {
        final Transaction transaction = findLastTransaction(user);
        if (transaction == null || transaction.getType() == null) {
            return NONE;
        }

        // Prints the type's enum constant name in lower case.
        return transaction.getType().name().toLowerCase(Locale.ENGLISH);
    }

    private @NotNull String lastSender(@NotNull CTKUser user) {
        final Transaction transaction = findLastTransaction(user);
        if (transaction == null) {
            return NONE;
        }

        final CommandSender sender = transaction.getSender();
        // When the transaction has no sender, the user's own name is shown.
        if (sender == null) {
            return user.getName();
        }

        final String name = sender.getName();
        // A sender name made only of whitespace also falls back to the user's name; any other name
        // is shown trimmed.
        return name.trim().isEmpty() ? user.getName() : name.trim();
    }

    private @NotNull String lastAmount(@NotNull CTKUser user) {
        final Transaction transaction = findLastTransaction(user);
        if (transaction == null) {
            return ZERO;
        }

        return normalize(transaction.getAmount());
    }

    /**
     * The currency's in-memory snapshot is preferred, and its last element is taken as the newest.
     * Only when the snapshot is empty is the database asked for a one-row page from offset 0. Each
     * helper calls this separately, so every placeholder request does its own lookup.
     */
    private @Nullable Transaction findLastTransaction(@NotNull CTKUser user) {
        final List<Transaction> snapshot = main.currency.getTransactionSnapshot(user.getUuid());
        if (!snapshot.isEmpty()) {
            return snapshot.get(snapshot.size() - 1);
        }

        final List<Transaction> values = main.getDatabase().getTransactions(user.getUuid(), 0, 1);
        if (values.isEmpty()) {
            return null;
        }

        return values.get(0);
    }

    /**
     * stripTrailingZeros then toPlainString turns 12.500 into "12.5" and 1E+3 into "1000". The
     * compareTo test returns ZERO for a zero of any scale, such as 0.000.
     */
    private @NotNull String normalize(@NotNull BigDecimal value) {
        final BigDecimal normalized = value.stripTrailingZeros();
        if (BigDecimal.ZERO.compareTo(normalized) == 0) {
            return ZERO;
        }

        return normalized.toPlainString();
    }
}
