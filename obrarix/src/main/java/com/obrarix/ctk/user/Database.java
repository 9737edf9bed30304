/*
 * Storage contract for user balances and transaction history: connection lifecycle, adding,
 * updating, removing and reading users, balance rankings, paged transaction history, rollback
 * markers and purging by age. Every async default wraps the matching blocking method in
 * CompletableFuture.runAsync or supplyAsync with no executor, so the work runs on the common
 * ForkJoinPool and any exception completes the future exceptionally. BalanceEntry and
 * TransactionEntry are immutable rows returned by queries, while Config, Pool and Type describe
 * how to connect, with Pool.DEFAULT_POOL as a shared constant.
 */
package com.obrarix.ctk.user;

import com.obrarix.ctk.currency.Transaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Database {

    @NotNull Config getConfig();

    boolean isConnected();

    void connect(final boolean asynchronous);

    void disconnect(final boolean asynchronous);

    boolean isLoaded(final CTKUser user);

    void add(final CTKUser user, final boolean useDefaultValues);

    /**
     * Passes useDefaultValues as true; the one-argument addAsync does the same.
     */
    default void add(final CTKUser user) {
        this.add(user, true);
    }

    default @NotNull CompletableFuture<Void> addAsync(final CTKUser user, final boolean useDefaultValues) {
        return CompletableFuture.runAsync(() -> this.add(user, useDefaultValues));
    }

    default @NotNull CompletableFuture<Void> addAsync(final CTKUser user) {
        return this.addAsync(user, true);
    }

    void update(final CTKUser user, final boolean asynchronous);

    /**
     * Always passes asynchronous as false: the update runs inside this future.
     */
    default @NotNull CompletableFuture<Void> updateAsync(final CTKUser user) {
        return CompletableFuture.runAsync(() -> this.update(user, false));
    }

    void remove(final UUID uuid);

    default @NotNull CompletableFuture<Void> removeAsync(final UUID uuid) {
        return CompletableFuture.runAsync(() -> this.remove(uuid));
    }

    CTKUser get(final UUID uuid);

    CTKUser get(final Player player);

    @NotNull CompletableFuture<CTKUser> getAsync(final UUID uuid);

    /**
     * Any Throwable thrown before a future exists, such as a NullPointerException from getUniqueId
     * on a null player or one thrown synchronously by getAsync(UUID), is caught and returned as a
     * future failed with a CompletionException, so callers only need to handle errors through the
     * future.
     */
    default @NotNull CompletableFuture<CTKUser> getAsync(final Player player) {
        try {
            return this.getAsync(player.getUniqueId());
        } catch (Throwable throwable) {
            CompletableFuture<CTKUser> future = new CompletableFuture<>();
            future.completeExceptionally(new CompletionException(throwable));
            return future;
        }
    }

    @NotNull Set<UUID> getUuids();

    /**
     * Calls getUuids on the common pool; the set is whatever getUuids returns, with no copy made
     * here.
     */
    default @NotNull CompletableFuture<Set<UUID>> getUuidsAsync() {
        return CompletableFuture.supplyAsync(this::getUuids);
    }

    long nextTransactionId();

    /**
     * Offset and limit select one page of results, so callers paging through rankings step offset
     * by limit.
     */
    @NotNull List<BalanceEntry> getTopBalances(int offset, int limit);

    int countUsers();

    @NotNull List<Transaction> getTransactions(UUID uuid, int offset, int limit);

    int countTransactions(UUID uuid);

    /**
     * Annotated nullable, so callers must handle an id that matches no stored transaction.
     */
    @Nullable TransactionEntry getTransaction(long transactionId);

    /**
     * Annotated nullable, so callers must allow for no earlier balance being found.
     */
    @Nullable BigDecimal findPreviousBalance(UUID uuid, long transactionId, long createdBefore);

    boolean isTransactionRolledBack(long transactionId);

    /**
     * rolledBackBy may be null; the boolean result reports the outcome, so callers should check it
     * rather than assume the mark was applied.
     */
    boolean markTransactionRolledBack(long transactionId, @Nullable UUID rolledBackBy);

    int purgeTransactionsOlderThan(long createdBefore);

    /**
     * Immutable ranking row; the not-null annotations on the constructor document the contract,
     * but the constructor stores its arguments as given.
     */
    @Getter
    final class BalanceEntry {
        private final UUID uuid;
        private final String name;
        private final BigDecimal balance;

        public BalanceEntry(final @NotNull UUID uuid, final @NotNull String name, final @NotNull BigDecimal balance) {
            this.uuid = uuid;
            this.name = name;
            this.balance = balance;
        }
    }

    /**
     * Uses the library's Transaction.Type by its full name, since
     * com.obrarix.ctk.currency.Transaction is imported under the same simple name.
     */
    @Getter
    final class TransactionEntry {
        private final long transactionId;
        private final UUID uuid;
        private final BigDecimal amount;
        private final BigDecimal balance;
        private final com.obrarix.libs.vault.economy.Transaction.Type type;
        /**
         * May be null, matching the nullable constructor parameter; the other reference fields are
         * annotated not-null there.
         */
        private final String reason;
        private final boolean successful;
        private final long createdAt;

        public TransactionEntry(
                final long transactionId,
                final @NotNull UUID uuid,
                final @NotNull BigDecimal amount,
                final @NotNull BigDecimal balance,
                final @NotNull com.obrarix.libs.vault.economy.Transaction.Type type,
                final @Nullable String reason,
                final boolean successful,
                final long createdAt) {
            this.transactionId = transactionId;
            this.uuid = uuid;
            this.amount = amount;
            this.balance = balance;
            this.type = type;
            this.reason = reason;
            this.successful = successful;
            this.createdAt = createdAt;
        }
    }

    interface Pool {
        /**
         * Interface fields are implicitly public static final, so this one anonymous instance is
         * shared; it returns fixed values: name DB, max size 20, min idle 4, connection timeout
         * 10000.
         */
        Pool DEFAULT_POOL = new Pool() {
            private final String name = "DB";
            private final int maxSize = 20;
            private final int minIdle = 4;
            private final int connectionTimeout = 10000;

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getMaxSize() {
                return maxSize;
            }

            @Override
            public int getMinIdle() {
                return minIdle;
            }

            @Override
            public int getConnectionTimeout() {
                return connectionTimeout;
            }
        };

        @NotNull String getName();

        int getMaxSize();

        int getMinIdle();

        int getConnectionTimeout();

    }

    interface Config {
        @NotNull Type getType();

        @NotNull String getHost();

        int getPort();

        @NotNull String getDatabase();

        @NotNull String getUsername();

        @NotNull String getPassword();

        @NotNull String getTable();

        boolean useSsl();

        /**
         * The only string getter in Config without a not-null annotation.
         */
        String getSQLiteFile();

        @NotNull Pool getPool();

    }

    /**
     * POSTGRESQL and POSTGRES are separate constants, so a switch over Type must list both for
     * either one to be handled.
     */
    enum Type {
        MYSQL, MARIADB, SQLITE, POSTGRESQL, POSTGRES
    }
}
