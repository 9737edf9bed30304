/*
 * Provides stateless helpers for the command classes: parsers that return null on bad input, sign
 * checks on amounts, joining of reason words, and lookups against Bukkit, the user manager and the
 * database for finding targets and building tab completions. Every method takes what it needs as
 * arguments, so none of them keeps state between calls.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.CyberTokens;
import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UtilityClass
final class CommandSupport {

    /**
     * The trimmed text goes straight to the BigDecimal constructor, so negatives and exponent
     * forms such as 1e3 are accepted. Blank or unparsable text gives null.
     */
    @Nullable
    static BigDecimal parseAmount(@Nullable final String input) {
        if (StringUtils.isBlank(input)) {
            return null;
        }
        try {
            return new BigDecimal(input.trim());
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Numbers outside the int range make parseInt fail, so they also give null.
     */
    @Nullable
    static Integer parsePage(@Nullable final String input) {
        if (StringUtils.isBlank(input)) {
            return null;
        }
        try {
            return Integer.parseInt(input.trim());
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * Null counts as not positive, so one check rejects both a missing amount and zero.
     */
    static boolean isNotPositive(@Nullable final BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * Zero passes this check, but null does not.
     */
    static boolean isNonNegative(@Nullable final BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Joins the words from index 2 onward, skipping blank ones and putting single spaces between
     * the rest. Example: pay, Bob, a blank word, for, food gives "for food"; fewer than three
     * arguments gives "".
     */
    @NotNull
    static String joinReason(@NotNull final String[] args) {
        if (2 >= args.length) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (StringUtils.isBlank(args[i])) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(args[i].trim());
        }
        return builder.toString().trim();
    }

    @NotNull
    static String formatAmount(@NotNull final CyberTokens main, @NotNull final BigDecimal amount) {
        return AmountFormatter.format(main.getCurrency(), amount);
    }

    /**
     * An online player with this exact name comes first. An offline lookup happens only when
     * allowed, and only for a player who is online or has played before; any other name gives
     * null.
     */
    @Nullable
    static CTKUser resolveUser(@NotNull final CyberTokens main,
                               @NotNull final String input,
                               final boolean allowOfflineTargets) {
        final Player online = Bukkit.getPlayerExact(input);
        if (online != null) {
            return main.getUserManager().get(online.getUniqueId(), true);
        }
        if (!allowOfflineTargets) {
            return null;
        }
        final OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
        if (!offline.isOnline() && !offline.hasPlayedBefore()) {
            return null;
        }
        return main.getUserManager().get(offline.getUniqueId(), true);
    }

    /**
     * Matches name prefixes without regard to case; an empty token matches every name. Online
     * names come first, then offline ones when the setting allows. The LinkedHashSet drops repeats
     * of the exact same name before the list is sorted without regard to case.
     */
    @NotNull
    static List<String> playerCompletions(@NotNull final CyberTokens main, @NotNull final String token) {
        final String filter = token.toLowerCase(Locale.ENGLISH);
        final Set<String> values = new LinkedHashSet<>();

        for (final Player player : Bukkit.getOnlinePlayers()) {
            final String name = player.getName();
            if (filter.isEmpty() || name.toLowerCase(Locale.ENGLISH).startsWith(filter)) {
                values.add(name);
            }
        }

        if (main.allowOfflineCompletions()) {
            for (final OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
                // A player who is neither online nor has played before is skipped, as is any entry
                // with a blank name.
                if (offline == null || (!offline.isOnline() && !offline.hasPlayedBefore())) {
                    continue;
                }
                final String name = offline.getName();
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                if (filter.isEmpty() || name.toLowerCase(Locale.ENGLISH).startsWith(filter)) {
                    values.add(name);
                }
            }
        }

        final List<String> sorted = new ArrayList<>(values);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * With nothing typed, lists at most the first 25 pages. Otherwise it lists each page whose
     * number starts with the typed text; for example, "1" with 12 pages gives 1, 10, 11, 12.
     */
    @NotNull
    static List<String> pageCompletions(final int maxPage, @Nullable final String token) {
        if (maxPage <= 0) {
            return Collections.emptyList();
        }
        final String filter = StringUtils.defaultString(token).trim();
        final List<String> values = new ArrayList<>();
        if (filter.isEmpty()) {
            final int visible = Math.min(25, maxPage);
            for (int i = 1; i <= visible; i++) {
                values.add(String.valueOf(i));
            }
            return values;
        }
        for (int i = 1; i <= maxPage; i++) {
            final String value = String.valueOf(i);
            if (value.startsWith(filter)) {
                values.add(value);
            }
        }
        return values;
    }

    @NotNull
    static List<String> transactionIdCompletions(@NotNull final CyberTokens main,
                                                 @NotNull final CTKUser user,
                                                 @Nullable final String token) {
        final String filter = StringUtils.defaultString(token).trim();
        final int total = main.getDatabase().countTransactions(user.getUuid());
        if (total <= 0) {
            return Collections.emptyList();
        }

        // Reads at most 100 of the user's transactions, starting at offset 0, in whatever order
        // the database returns them. IDs are kept when their text starts with the typed filter, or
        // all of them when the filter is empty.
        final int limit = Math.min(100, total);
        final List<Transaction> transactions = main.getDatabase().getTransactions(user.getUuid(), 0, limit);
        if (transactions.isEmpty()) {
            return Collections.emptyList();
        }

        final List<String> values = new ArrayList<>();
        for (final Transaction transaction : transactions) {
            final String value = String.valueOf(transaction.getTransactionId());
            if (!filter.isEmpty() && !value.startsWith(filter)) {
                continue;
            }
            values.add(value);
        }
        return values;
    }

    /**
     * Uses the enum constant's name in lower case, which makes it a locale-independent key.
     */
    @NotNull
    static String transactionTypeName(@NotNull final com.obrarix.libs.vault.economy.Transaction.Type type) {
        return type.name().toLowerCase(Locale.ENGLISH);
    }

}
