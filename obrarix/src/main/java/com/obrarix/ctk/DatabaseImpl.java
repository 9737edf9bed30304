/*
 * Stores each user's balance and transaction history in a SQL database reached through a HikariCP
 * pool, using SQLite, MySQL, MariaDB or PostgreSQL as configured. connect builds the pool, creates
 * or upgrades three tables (users, transactions and rollback markers), seeds the transaction-id
 * sequence from the stored maximum and purges history older than the retention window; most public
 * methods then answer with an empty, false, zero or null result whenever the pool is not
 * connected. Loads copy the stored balance and history into the in-memory caches of the economy
 * provider or currency object and record a SnapshotState fingerprint, which updateInternal
 * compares against to skip unchanged writes. Leaderboard and history reads merge stored rows with
 * what those caches hold, so changes not yet saved still show. Blocking work can be moved onto a
 * fixed pool of daemon threads through run or the async variants.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.ctk.user.Database;
import com.obrarix.ctk.user.UserManager;
import com.obrarix.libs.file.ConfigurableFile;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DatabaseImpl implements Database {

    @Getter
    private final CyberTokens main;

    @Getter
    private final Config config;

    @Getter
    private final ExecutorService executor;

    @Getter
    private final AtomicBoolean connected = new AtomicBoolean(false);

    @Getter
    private final AtomicLong transactionSequence = new AtomicLong(0L);

    @Getter
    private final ConcurrentMap<UUID, SnapshotState> snapshots = new ConcurrentHashMap<>();

    @Getter
    private volatile HikariDataSource dataSource;

    DatabaseImpl(final CyberTokens main) {
        this.main = main;
        this.config = new ConfigImpl(main.config);
        // Uses the same floor of 2 that the pool configuration applies, so there are at least as
        // many threads as pooled connections outside SQLite.
        int poolSize = Math.max(2, config.getPool().getMaxSize());
        this.executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            // Only touched inside the synchronized newThread, so names run CTK-DB-1, CTK-DB-2 and
            // so on without repeats.
            private int count;

            @Override
            public synchronized Thread newThread(@NotNull final Runnable runnable) {
                final Thread thread = new Thread(runnable, "CTK-DB-" + (++count));
                // Daemon threads do not hold the JVM open, so shutdown does not wait for queued
                // database work.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public boolean isConnected() {
        // One read of the volatile field, so the null check and isClosed see the same pool.
        final HikariDataSource source = dataSource;
        return connected.get() && source != null && !source.isClosed();
    }

    @Override
    public void connect(final boolean asynchronous) {
        // A call while already connected does nothing, so repeated connects never build a second
        // pool on top of a live one.
        run(asynchronous, () -> {
            if (isConnected()) {
                return;
            }

            try {
                this.dataSource = new HikariDataSource(createHikariConfig());
                // Tables are created before the flag is set because createSchema only needs
                // getConnection, which works as soon as dataSource is assigned.
                createSchema();
                // Must come before the next three calls: each of them returns early or resets the
                // sequence when isConnected is false.
                this.connected.set(true);
                // Adds tx_id to older transaction tables and numbers their rows; its failures are
                // logged inside and do not abort the connect.
                ensureTransactionSchemaCompatibility();
                // Runs after the backfill, so the stored maximum it reads already includes the ids
                // handed to older rows.
                initializeTransactionSequence();
                // Drops history older than the retention window; when the configured maximum age
                // is zero or negative the cutoff is now, so all stored history is removed.
                cleanupOldTransactions();
            } catch (Throwable throwable) {
                // A failure anywhere leaves isConnected false, so the public methods return their
                // empty results. A pool already built is closed, so a later connect leaks nothing.
                this.connected.set(false);
                final HikariDataSource source = this.dataSource;
                if (source != null) {
                    source.close();
                }
                main.getLogger().log(Level.SEVERE, "Could not connect to database", throwable);
            }
        });
    }

    @Override
    public void disconnect(final boolean asynchronous) {
        run(asynchronous, () -> {
            // Cleared before the pool is closed, so isConnected reports false to other threads
            // before any of them can pick up a closing pool.
            this.connected.set(false);
            final HikariDataSource source = this.dataSource;
            // With the field null, getConnection throws an SQLException that each caller's handler
            // turns into its empty result. Snapshots and caches are left as they are.
            this.dataSource = null;
            if (source != null) {
                try {
                    source.close();
                } catch (Throwable ignored) {
                    // Ignore close failures on shutdown.
                }
            }
        });
    }

    @Override
    public boolean isLoaded(final CTKUser user) {
        Objects.requireNonNull(user, "user");
        if (!isConnected()) {
            return false;
        }

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT 1 FROM " + usersTable() + " WHERE uuid = ? LIMIT 1")) {
            statement.setString(1, user.getUuid().toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not check if user exists", throwable);
            return false;
        }
    }

    @Override
    public void add(final CTKUser user, final boolean useDefaultValues) {
        Objects.requireNonNull(user, "user");
        if (!isConnected()) {
            return;
        }

        try (Connection connection = getConnection()) {
            final UUID uuid = user.getUuid();
            // Existence check and insert are separate statements on an autocommit connection, so
            // they are not one atomic step.
            if (exists(connection, uuid)) {
                // The row exists, so readOrCreateUser only reads it, and the caches are
                // overwritten with the stored balance and history.
                final LoadedData loaded = readOrCreateUser(connection, uuid, user.getName(), user.getPlayer());
                applyLoadedData(uuid, loaded.balance, loaded.transactions);
                snapshots.put(uuid, SnapshotState.of(loaded.balance, loaded.transactions));
                return;
            }

            final BigDecimal balance = useDefaultValues ? getStartingBalance() : getCachedBalance(uuid);
            insertUser(connection, uuid, user.getName(), balance);
            setCachedBalance(uuid, balance);
            if (useDefaultValues) {
                // Only the default path empties the cached history; without defaults the cached
                // entries stay, and because the snapshot below records no history the next update
                // sees a difference and writes them.
                setTransactionSnapshot(uuid, Collections.emptyList());
            }
            // Records what was just stored, the balance and no history, so the next update writes
            // only if something changed.
            snapshots.put(uuid, SnapshotState.of(balance, Collections.emptyList()));
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not add user " + user.getUuid(), throwable);
        }
    }

    @Override
    @NotNull
    public CompletableFuture<Void> addAsync(final CTKUser user, final boolean useDefaultValues) {
        // add catches and logs database errors itself, so the future fails only for a null user.
        return CompletableFuture.runAsync(() -> add(user, useDefaultValues), executor);
    }

    @Override
    public void update(final CTKUser user, final boolean asynchronous) {
        Objects.requireNonNull(user, "user");
        run(asynchronous, () -> updateInternal(user));
    }

    @Override
    @NotNull
    public CompletableFuture<Void> updateAsync(final CTKUser user) {
        // Runs the synchronous form on the executor, so a failed write completes the returned
        // future exceptionally.
        return CompletableFuture.runAsync(() -> update(user, false), executor);
    }

    @Override
    public void remove(final UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        if (!isConnected()) {
            return;
        }

        try (Connection connection = getConnection()) {
            try (PreparedStatement users = connection.prepareStatement(
                    "DELETE FROM " + usersTable() + " WHERE uuid = ?")) {
                users.setString(1, uuid.toString());
                users.executeUpdate();
            }

            try (PreparedStatement transactions = connection.prepareStatement(
                    "DELETE FROM " + transactionsTable() + " WHERE uuid = ?")) {
                transactions.setString(1, uuid.toString());
                transactions.executeUpdate();
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not remove user " + uuid, throwable);
        } finally {
            snapshots.remove(uuid);
            clearCachedData(uuid);
        }
    }

    @Override
    @NotNull
    public CompletableFuture<Void> removeAsync(final UUID uuid) {
        return CompletableFuture.runAsync(() -> remove(uuid), executor);
    }

    @Override
    public CTKUser get(final UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        if (!isConnected()) {
            return null;
        }

        try (Connection connection = getConnection()) {
            final LoadedData loaded = readOrCreateUser(connection, uuid, null, null);
            applyLoadedData(uuid, loaded.balance, loaded.transactions);
            snapshots.put(uuid, SnapshotState.of(loaded.balance, loaded.transactions));
            return loaded.user;
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not load user " + uuid, throwable);
            return null;
        }
    }

    @Override
    public CTKUser get(final Player player) {
        // Passes the player's name and the player itself; the name is used only when a new row is
        // created, as an existing row keeps its stored name, and the player lets buildUser return
        // an online user without a lookup.
        Objects.requireNonNull(player, "player");
        if (!isConnected()) {
            return null;
        }

        final UUID uuid = player.getUniqueId();
        try (Connection connection = getConnection()) {
            final LoadedData loaded = readOrCreateUser(connection, uuid, player.getName(), player);
            applyLoadedData(uuid, loaded.balance, loaded.transactions);
            snapshots.put(uuid, SnapshotState.of(loaded.balance, loaded.transactions));
            return loaded.user;
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not load user " + uuid, throwable);
            return null;
        }
    }

    @Override
    @NotNull
    public CompletableFuture<CTKUser> getAsync(final UUID uuid) {
        // Database errors arrive as a null result because get logs and swallows them; only
        // exceptions escaping get, such as the NullPointerException for a null uuid, complete the
        // future exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return get(uuid);
            } catch (Throwable throwable) {
                throw new CompletionException(throwable);
            }
        }, executor);
    }

    @Override
    @NotNull
    public Set<UUID> getUuids() {
        if (!isConnected()) {
            return Collections.emptySet();
        }

        final Set<UUID> values = new HashSet<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT uuid FROM " + usersTable());
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                try {
                    values.add(UUID.fromString(resultSet.getString("uuid")));
                } catch (Throwable ignored) {
                    // Skip malformed UUID entries.
                }
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not load UUID list", throwable);
        }
        return values;
    }

    @Override
    @NotNull
    public CompletableFuture<Set<UUID>> getUuidsAsync() {
        return CompletableFuture.supplyAsync(this::getUuids, executor);
    }

    @Override
    public long nextTransactionId() {
        return transactionSequence.incrementAndGet();
    }

    @Override
    @NotNull
    public List<BalanceEntry> getTopBalances(final int offset, final int limit) {
        if (!isConnected()) {
            return Collections.emptyList();
        }

        final int start = Math.max(0, offset);
        final int size = Math.max(1, limit);
        final List<BalanceEntry> values = collectTopBalances();
        if (values.isEmpty() || start >= values.size()) {
            return Collections.emptyList();
        }

        final int end = Math.min(values.size(), start + size);
        return new ArrayList<>(values.subList(start, end));
    }

    @Override
    public int countUsers() {
        if (!isConnected()) {
            return 0;
        }

        return collectTopBalances().size();
    }

    @NotNull
    private List<BalanceEntry> collectTopBalances() {
        final Map<UUID, BalanceEntry> merged = new ConcurrentHashMap<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT uuid, name, balance FROM " + usersTable());
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                final String rawUuid = resultSet.getString("uuid");
                // Rows with a null uuid are skipped before parsing.
                if (rawUuid == null) {
                    continue;
                }

                try {
                    final UUID uuid = UUID.fromString(rawUuid);
                    merged.put(uuid, new BalanceEntry(
                            uuid,
                            resolveName(uuid, resultSet.getString("name")),
                            toBigDecimal(resultSet.getString("balance"))
                    ));
                } catch (Throwable ignored) {
                    // Skip malformed UUID entries.
                }
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not fetch top balances", throwable);
            return Collections.emptyList();
        }

        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            for (Map.Entry<UUID, BigDecimal> entry : provider.getCachedBalancesSnapshot().entrySet()) {
                final UUID uuid = entry.getKey();
                final BalanceEntry stored = merged.get(uuid);
                // Keeps the stored name when the uuid had a row, so a cached-only entry is the
                // only case that needs a Bukkit name lookup.
                final String preferredName = stored == null ? null : stored.getName();
                merged.put(uuid, new BalanceEntry(
                        uuid,
                        resolveName(uuid, preferredName),
                        entry.getValue()
                ));
            }
        }

        final UserManager userManager = main.getUserManager();
        // Users the manager holds win over everything else, since their cached balance is the most
        // recent.
        for (CTKUser user : userManager.getUsers(UserManager.Mode.ALL)) {
            final UUID uuid = user.getUuid();
            merged.put(uuid, new BalanceEntry(
                    uuid,
                    resolveName(uuid, user.getName()),
                    getCachedBalance(uuid)
            ));
        }

        // Entries whose names match after trimming and lower-casing collapse into one, keeping the
        // higher balance. Example: "Steve" with 10 and "steve" with 25 under different uuids leave
        // only the 25 entry. On equal balances the entry met first in the hash map's unspecified
        // order stays.
        final Map<String, BalanceEntry> deduplicated = new HashMap<>();
        for (BalanceEntry entry : merged.values()) {
            final String key = normalizeTopKey(entry.getUuid(), entry.getName());
            final BalanceEntry current = deduplicated.get(key);
            if (current == null || entry.getBalance().compareTo(current.getBalance()) > 0) {
                deduplicated.put(key, entry);
            }
        }

        final List<BalanceEntry> values = new ArrayList<>(deduplicated.values());
        // Highest balance first, ties by name ignoring case: 100 "bob", 100 "Alice" and 50 "carl"
        // sort as Alice, bob, carl.
        values.sort(Comparator
                .comparing(BalanceEntry::getBalance)
                .reversed()
                .thenComparing(BalanceEntry::getName, String.CASE_INSENSITIVE_ORDER));
        return values;
    }

    @Override
    @NotNull
    public List<Transaction> getTransactions(final UUID uuid, final int offset, final int limit) {
        Objects.requireNonNull(uuid, "uuid");
        if (!isConnected()) {
            return Collections.emptyList();
        }

        final List<Transaction> values = collectTransactions(uuid);

        final int start = Math.max(0, offset);
        if (values.isEmpty() || start >= values.size()) {
            return Collections.emptyList();
        }

        final int end = Math.min(values.size(), start + Math.max(1, limit));
        return new ArrayList<>(values.subList(start, end));
    }

    @Override
    public int countTransactions(final UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        if (!isConnected()) {
            return 0;
        }

        return collectTransactions(uuid).size();
    }

    @NotNull
    private List<Transaction> collectTransactions(@NotNull final UUID uuid) {
        final Map<Long, Transaction> merged = new LinkedHashMap<>();

        final String query = "SELECT tx_id, amount, balance, type, reason, successful, created_at FROM "
                + transactionsTable() + " WHERE uuid = ?";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // toTransaction gives each stored row whose tx_id is not positive a fresh id
                    // from the sequence, so such a row gets a different id on each read and uses
                    // up sequence values.
                    mergeTransaction(merged, toTransaction(resultSet));
                }
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not fetch transactions for " + uuid, throwable);
            return Collections.emptyList();
        }

        for (Transaction transaction : getTransactionSnapshot(uuid)) {
            mergeTransaction(merged, transaction);
        }

        final List<Transaction> values = new ArrayList<>(merged.values());
        values.sort(Comparator
                .comparingLong(Transaction::getCreatedAt)
                .reversed()
                .thenComparing(Comparator.comparingLong(Transaction::getTransactionId).reversed()));
        return values;
    }

    private void mergeTransaction(@NotNull final Map<Long, Transaction> merged, @NotNull final Transaction transaction) {
        // Entries without a positive id get a synthetic key of Long.MIN_VALUE plus the map's
        // current size: the first lands at MIN_VALUE and one added after three entries at
        // MIN_VALUE + 3. Sizes only grow, so these keys never repeat, and real ids are positive,
        // so no entry overwrites another.
        final long id = transaction.getTransactionId();
        if (id <= 0L) {
            merged.put(Long.MIN_VALUE + merged.size(), transaction);
            return;
        }

        merged.put(id, transaction);
    }

    @Override
    @Nullable
    public TransactionEntry getTransaction(final long transactionId) {
        if (!isConnected() || transactionId <= 0L) {
            return null;
        }

        final String query = "SELECT tx_id, uuid, amount, balance, type, reason, successful, created_at FROM "
                + transactionsTable() + " WHERE tx_id = ? LIMIT 1";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, transactionId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                final UUID uuid = UUID.fromString(resultSet.getString("uuid"));
                return new TransactionEntry(
                        resultSet.getLong("tx_id"),
                        uuid,
                        toBigDecimal(resultSet.getString("amount")),
                        toBigDecimal(resultSet.getString("balance")),
                        parseType(resultSet.getString("type")),
                        resultSet.getString("reason"),
                        resultSet.getBoolean("successful"),
                        resultSet.getLong("created_at")
                );
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not fetch transaction " + transactionId, throwable);
            return null;
        }
    }

    @Override
    @Nullable
    public BigDecimal findPreviousBalance(final UUID uuid, final long transactionId, final long createdAt) {
        Objects.requireNonNull(uuid, "uuid");
        if (!isConnected() || transactionId <= 0L || createdAt <= 0L) {
            return null;
        }

        final String query = "SELECT balance FROM " + transactionsTable()
                + " WHERE uuid = ? AND (created_at < ? OR (created_at = ? AND tx_id < ?)) "
                + " ORDER BY created_at DESC, tx_id DESC LIMIT 1";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, createdAt);
            statement.setLong(3, createdAt);
            statement.setLong(4, transactionId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return toBigDecimal(resultSet.getString("balance"));
                }
            }
            return null;
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not fetch previous balance for transaction " + transactionId, throwable);
            return null;
        }
    }

    @Override
    public boolean isTransactionRolledBack(final long transactionId) {
        if (!isConnected() || transactionId <= 0L) {
            return false;
        }

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT 1 FROM " + rollbacksTable() + " WHERE transaction_id = ? LIMIT 1")) {
            statement.setLong(1, transactionId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not query rollback state for transaction " + transactionId, throwable);
            return false;
        }
    }

    @Override
    public boolean markTransactionRolledBack(final long transactionId, @Nullable final UUID actorUuid) {
        if (!isConnected() || transactionId <= 0L) {
            return false;
        }

        final String query = "INSERT INTO " + rollbacksTable()
                + " (transaction_id, actor_uuid, created_at) VALUES (?, ?, ?)";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, transactionId);
            statement.setString(2, actorUuid == null ? null : actorUuid.toString());
            // Marker timestamps let purgeTransactionsOlderThan delete old markers along with old
            // history.
            statement.setLong(3, System.currentTimeMillis());
            return statement.executeUpdate() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public int purgeTransactionsOlderThan(final long cutoffTimestamp) {
        if (!isConnected() || cutoffTimestamp <= 0L) {
            return 0;
        }

        final int removed;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + transactionsTable() + " WHERE created_at < ?")) {
            statement.setLong(1, cutoffTimestamp);
            removed = Math.max(0, statement.executeUpdate());
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not purge old transactions", throwable);
            return 0;
        }

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM " + rollbacksTable() + " WHERE created_at < ?")) {
            statement.setLong(1, cutoffTimestamp);
            statement.executeUpdate();
        } catch (Throwable ignored) {
            // Rollback cleanup failures do not affect the transaction purge result.
        }

        purgeTransactionsOlderThanCache(cutoffTimestamp);
        // Stored history no longer matches the recorded fingerprints, so clearing them makes the
        // next update of each user write in full.
        snapshots.clear();
        return removed;
    }

    private void updateInternal(@NotNull final CTKUser user) {
        // Writes the user's cached balance and history in one database transaction, skipping the
        // write when the fingerprint matches the last recorded one. The snapshot is recorded only
        // after commit, so a failed write is tried again on the next update.
        if (!isConnected()) {
            return;
        }

        final UUID uuid = user.getUuid();
        final BigDecimal balance = getCachedBalance(uuid);
        final List<Transaction> transactions = getTransactionSnapshot(uuid);
        // Taken before writeTransactions numbers entries whose id is not positive, so once such
        // entries are numbered the next update sees a different fingerprint and writes once more.
        final SnapshotState currentState = SnapshotState.of(balance, transactions);
        final SnapshotState previousState = snapshots.get(uuid);
        if (Objects.equals(currentState, previousState)) {
            return;
        }

        try (Connection connection = getConnection()) {
            // The user row and its history become visible together or not at all.
            connection.setAutoCommit(false);
            try {
                upsertUser(connection, uuid, user.getName(), balance);
                writeTransactions(connection, uuid, transactions);
                connection.commit();
                snapshots.put(uuid, currentState);
            } catch (Throwable throwable) {
                connection.rollback();
                throw throwable;
            } finally {
                // Restores autocommit before the connection returns to the pool, where other
                // methods rely on each statement committing by itself.
                connection.setAutoCommit(true);
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not update user " + uuid, throwable);
            // The caller learns of the failure too, so it keeps the user's data for the next try.
            throw new CompletionException(throwable);
        }
    }

    private void writeTransactions(@NotNull final Connection connection,
                                   @NotNull final UUID uuid,
                                   @NotNull final List<Transaction> transactions) throws SQLException {
        final long cutoff = getCutoffTimestamp();
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + transactionsTable() + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        }

        if (transactionsDisabled()) {
            return;
        }

        if (transactions.isEmpty()) {
            return;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + transactionsTable()
                        + " (tx_id, uuid, amount, balance, type, reason, successful, created_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Transaction transaction : transactions) {
                // Example: a 30-day limit puts the cutoff 2,592,000,000 ms before now, and entries
                // older than that are dropped rather than reinserted.
                if (transaction.getCreatedAt() < cutoff) {
                    continue;
                }

                long txId = transaction.getTransactionId();
                if (txId <= 0L) {
                    txId = nextTransactionId();
                    transaction.setTransactionId(txId);
                } else {
                    // Keeps the sequence above every id written, so a later nextTransactionId does
                    // not hand out one already stored.
                    transactionSequence.accumulateAndGet(txId, Math::max);
                }

                statement.setLong(1, txId);
                statement.setString(2, uuid.toString());
                statement.setString(3, transaction.getAmount().toPlainString());
                statement.setString(4, transaction.getBalance().toPlainString());
                statement.setString(5, transaction.getType().name());
                statement.setString(6, transaction.getReason());
                statement.setBoolean(7, transaction.isSuccessful());
                statement.setLong(8, transaction.getCreatedAt());
                statement.addBatch();
            }
            // Sends all inserts in one batch; a failure here throws, and updateInternal rolls back
            // the earlier delete as well.
            statement.executeBatch();
        }
    }

    @NotNull
    private LoadedData readOrCreateUser(@NotNull final Connection connection,
                                        @NotNull final UUID uuid,
                                        @Nullable final String forcedName,
                                        @Nullable final Player onlineHint) throws SQLException {
        final String query = "SELECT name, balance FROM " + usersTable() + " WHERE uuid = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    final String name = resolveName(uuid, forcedName);
                    final BigDecimal startBalance = getStartingBalance();
                    insertUser(connection, uuid, name, startBalance);
                    final CTKUser user = buildUser(uuid, name, onlineHint);
                    return new LoadedData(user, startBalance, Collections.emptyList());
                }

                final String name = resolveName(uuid, resultSet.getString("name"));
                final BigDecimal balance = toBigDecimal(resultSet.getString("balance"));
                final List<Transaction> transactions = readTransactions(connection, uuid);
                final CTKUser user = buildUser(uuid, name, onlineHint);
                return new LoadedData(user, balance, transactions);
            }
        }
    }

    @NotNull
    private CTKUser buildUser(@NotNull final UUID uuid,
                              @Nullable final String name,
                              @Nullable final Player onlineHint) {
        // Prefers the hint when it is online and otherwise asks Bukkit for an online player with
        // this uuid; an offline result keeps the resolved name.
        final Player player = onlineHint != null && onlineHint.isOnline() ? onlineHint : Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            return new UserManagerImpl.OnlineUser(player);
        }

        return new UserManagerImpl.OfflineUser(uuid, name);
    }

    @NotNull
    private List<Transaction> readTransactions(@NotNull final Connection connection,
                                               @NotNull final UUID uuid) throws SQLException {
        if (transactionsDisabled()) {
            return Collections.emptyList();
        }

        final long cutoff = getCutoffTimestamp();
        final List<Transaction> values = new ArrayList<>();

        final String query = "SELECT tx_id, amount, balance, type, reason, successful, created_at FROM "
                + transactionsTable()
                + " WHERE uuid = ? AND created_at >= ? ORDER BY created_at ASC";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            statement.setLong(2, cutoff);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(toTransaction(resultSet));
                }
            }
        }

        // List.sort is stable, so rows sharing a timestamp keep the order they came back in.
        values.sort(Comparator.comparingLong(Transaction::getCreatedAt));
        return values;
    }

    private void createSchema() throws SQLException {
        // Tables use IF NOT EXISTS and are reused across starts. Each index statement is wrapped
        // on its own because the MySQL and MariaDB forms have no IF NOT EXISTS and fail once the
        // index exists; on an older transactions table without tx_id the tx_id index also fails
        // here and is retried after the backfill.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(usersTableCreateSql());
            statement.execute(transactionsTableCreateSql());
            statement.execute(rollbacksTableCreateSql());

            try {
                statement.execute(createTransactionsIndexSql());
            } catch (Throwable ignored) {
                // Index may already exist.
            }

            try {
                statement.execute(createTransactionsIdIndexSql());
            } catch (Throwable ignored) {
                // Index may already exist.
            }

            try {
                statement.execute(createRollbacksIndexSql());
            } catch (Throwable ignored) {
                // Index may already exist.
            }
        }
    }

    private void ensureTransactionSchemaCompatibility() {
        // Upgrades a transactions table made before tx_id existed: adds the column with default 0,
        // makes sure the rollback table exists, numbers the zero rows, then retries the indexes.
        // Each index gets its own connection, so a failed statement does not affect the others.
        if (!isConnected()) {
            return;
        }

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Also false when the metadata lookup fails, in which case the ALTER runs, fails
            // against an existing column and is logged; the backfill below still runs because it
            // sits outside this try.
            if (!columnExists(connection, transactionsTable())) {
                statement.execute("ALTER TABLE " + transactionsTable()
                        + " ADD COLUMN tx_id BIGINT NOT NULL DEFAULT 0");
            }
            statement.execute(rollbacksTableCreateSql());
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not apply transaction schema compatibility checks", throwable);
        }

        // The unique tx_id index cannot be built while several rows still hold 0, so numbering
        // must come before the index statements that follow.
        backfillLegacyTransactionIds();

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createTransactionsIndexSql());
        } catch (Throwable ignored) {
            // Index may already exist.
        }

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createTransactionsIdIndexSql());
        } catch (Throwable ignored) {
            // Index may already exist.
        }

        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(createRollbacksIndexSql());
        } catch (Throwable ignored) {
            // Index may already exist.
        }
    }

    private void initializeTransactionSequence() {
        // Sets, rather than raises, the sequence to the stored maximum. An empty table yields SQL
        // NULL, which getLong reads as 0; a failed query is logged and also leaves 0.
        if (!isConnected()) {
            transactionSequence.set(0L);
            return;
        }

        long max = 0L;
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT MAX(tx_id) AS max_id FROM " + transactionsTable());
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                max = Math.max(0L, resultSet.getLong("max_id"));
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not initialize transaction id sequence", throwable);
        }

        transactionSequence.set(max);
    }

    /**
     * Gives every row with tx_id <= 0 a new id, in id order, counting on from the highest id in the
     * table. Example: tx_id values 5, 0, 7, 0 become 5, 8, 7, 9. The in-memory sequence is then
     * raised to at least that maximum.
     */
    private void backfillLegacyTransactionIds() {
        if (!isConnected()) {
            return;
        }

        final List<long[]> pending = new ArrayList<>();
        long max = 0L;

        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, tx_id FROM " + transactionsTable() + " ORDER BY id ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                final long id = resultSet.getLong("id");
                final long txId = resultSet.getLong("tx_id");
                if (txId > 0L) {
                    max = Math.max(max, txId);
                    continue;
                }

                // The second slot holds the new id, filled in once the highest stored id is known.
                pending.add(new long[]{id, 0L});
            }
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not inspect legacy transaction ids", throwable);
            return;
        }

        // Ids are handed out only once every stored id is seen, so none repeats a later row's id.
        for (long[] value : pending) {
            value[1] = ++max;
        }

        if (!pending.isEmpty()) {
            try (Connection connection = getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "UPDATE " + transactionsTable() + " SET tx_id = ? WHERE id = ?")) {
                for (long[] value : pending) {
                    statement.setLong(1, value[1]);
                    statement.setLong(2, value[0]);
                    statement.addBatch();
                }
                // One batch for all renumbered rows; if it fails the ids stay 0 in the table, but
                // the sequence below is still raised past them.
                statement.executeBatch();
            } catch (Throwable throwable) {
                main.getLogger().log(Level.SEVERE, "Could not backfill legacy transaction ids", throwable);
            }
        }

        // Takes the larger value, so the sequence never moves backwards.
        transactionSequence.set(Math.max(transactionSequence.get(), max));
    }

    private boolean columnExists(@NotNull final Connection connection, @NotNull final String table) {
        // Looks for tx_id with the table and column names as given, then upper-cased, then
        // lower-cased, because JDBC metadata matches the case in which the database stored the
        // identifiers. Any exception answers false.
        try {
            final DatabaseMetaData metaData = connection.getMetaData();
            if (metaData == null) {
                return false;
            }

            if (hasColumn(metaData, table, "tx_id")) {
                return true;
            }

            if (hasColumn(metaData, table.toUpperCase(Locale.ENGLISH), "tx_id".toUpperCase(Locale.ENGLISH))) {
                return true;
            }

            return hasColumn(metaData, table.toLowerCase(Locale.ENGLISH), "tx_id".toLowerCase(Locale.ENGLISH));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean hasColumn(@NotNull final DatabaseMetaData metaData,
                              @NotNull final String table,
                              @NotNull final String column) throws SQLException {
        // Null catalog and schema patterns search all of them.
        try (ResultSet resultSet = metaData.getColumns(null, null, table, column)) {
            return resultSet.next();
        }
    }

    private void cleanupOldTransactions() {
        // Uses the same retention cutoff that reads and writes apply.
        purgeTransactionsOlderThan(getCutoffTimestamp());
    }

    private boolean exists(@NotNull final Connection connection, @NotNull final UUID uuid) throws SQLException {
        // Same query as isLoaded, but on the caller's connection and letting SQLException
        // propagate.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM " + usersTable() + " WHERE uuid = ? LIMIT 1")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void insertUser(@NotNull final Connection connection,
                            @NotNull final UUID uuid,
                            @NotNull final String name,
                            @NotNull final BigDecimal balance) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + usersTable() + " (uuid, name, balance) VALUES (?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, balance.toPlainString());
            statement.executeUpdate();
        }
    }

    private void upsertUser(@NotNull final Connection connection,
                            @NotNull final UUID uuid,
                            @NotNull final String name,
                            @NotNull final BigDecimal balance) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertUserSql())) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, balance.toPlainString());
            // The MySQL and MariaDB form repeats the new name and balance in ON DUPLICATE KEY
            // UPDATE, needing placeholders 4 and 5; the other form reads them from EXCLUDED and
            // uses only three.
            if (config.getType() == Type.MYSQL || config.getType() == Type.MARIADB) {
                statement.setString(4, name);
                statement.setString(5, balance.toPlainString());
            }
            statement.executeUpdate();
        }
    }

    @NotNull
    private Connection getConnection() throws SQLException {
        final HikariDataSource source = this.dataSource;
        if (source == null) {
            throw new SQLException("Data source is not initialized");
        }
        return source.getConnection();
    }

    @NotNull
    private HikariConfig createHikariConfig() {
        final HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName(config.getPool().getName());
        hikariConfig.setJdbcUrl(buildJdbcUrl());
        hikariConfig.setDriverClassName(resolveDriverClassName());
        hikariConfig.setMaximumPoolSize(Math.max(2, config.getPool().getMaxSize()));
        hikariConfig.setMinimumIdle(Math.max(1, config.getPool().getMinIdle()));
        hikariConfig.setConnectionTimeout(Math.max(1000L, config.getPool().getConnectionTimeout()));

        if (config.getType() == Type.SQLITE) {
            // SQLite allows one writer at a time, so the pool is cut to a single connection
            // whatever the configured size.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);
            hikariConfig.setConnectionTestQuery("SELECT 1");
        }

        // Under InnoDB's default REPEATABLE READ, two users saved at once lock the same gap with
        // their history DELETE and then deadlock on the INSERT; READ COMMITTED takes no gap locks.
        if (config.getType() == Type.MYSQL || config.getType() == Type.MARIADB) {
            hikariConfig.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        }

        // Server databases take the configured credentials; SQLite opens a local file and needs
        // none.
        if (config.getType() != Type.SQLITE) {
            hikariConfig.setUsername(config.getUsername());
            hikariConfig.setPassword(config.getPassword());
        }

        // Prepared-statement cache settings passed through to the driver as data source
        // properties.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return hikariConfig;
    }

    @NotNull
    private String resolveDriverClassName() {
        switch (config.getType()) {
            case MYSQL:
                return "com.mysql.cj.jdbc.Driver";
            case MARIADB:
                return "org.mariadb.jdbc.Driver";
            case POSTGRES:
            case POSTGRESQL:
                return "org.postgresql.Driver";
            case SQLITE:
            default:
                return "org.sqlite.JDBC";
        }
    }

    @NotNull
    private String buildJdbcUrl() {
        switch (config.getType()) {
            case MYSQL:
                return "jdbc:mysql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase()
                        + "?useSSL=" + config.useSsl()
                        + "&characterEncoding=utf8"
                        + "&allowPublicKeyRetrieval=true";
            case MARIADB:
                return "jdbc:mariadb://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase()
                        + "?useSsl=" + config.useSsl();
            case POSTGRES:
            case POSTGRESQL:
                return "jdbc:postgresql://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase()
                        + "?ssl=" + config.useSsl();
            case SQLITE:
            default:
                // A relative path resolves against the JVM's working directory; missing parent
                // directories are created first.
                final File file = new File(config.getSQLiteFile());
                final File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Backslashes become forward slashes, so a Windows path still forms a valid URL.
                return "jdbc:sqlite:" + file.getPath().replace("\\", "/");
        }
    }

    private void applyLoadedData(@NotNull final UUID uuid,
                                 @NotNull final BigDecimal balance,
                                 @NotNull final List<Transaction> transactions) {
        setCachedBalance(uuid, balance);
        setTransactionSnapshot(uuid, transactions);
    }

    @NotNull
    private BigDecimal getCachedBalance(@NotNull final UUID uuid) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            return provider.getCachedBalance(uuid);
        }

        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            return currentCurrency.getBalance(uuid);
        }

        return BigDecimal.ZERO;
    }

    private void setCachedBalance(@NotNull final UUID uuid, @NotNull final BigDecimal balance) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            provider.setCachedBalance(uuid, balance);
            return;
        }

        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            currentCurrency.setBalance(uuid, balance);
        }
    }

    @NotNull
    private List<Transaction> getTransactionSnapshot(@NotNull final UUID uuid) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            return provider.getTransactionSnapshot(uuid);
        }

        final BaseCurrency currentCurrency = main.currency;
        return currentCurrency == null ? Collections.emptyList() : currentCurrency.getTransactionSnapshot(uuid);
    }

    private void setTransactionSnapshot(@NotNull final UUID uuid, @NotNull final List<Transaction> transactions) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            provider.setTransactionSnapshot(uuid, transactions);
            return;
        }

        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            currentCurrency.setTransactionSnapshot(uuid, transactions);
        }
    }

    private void clearCachedData(@NotNull final UUID uuid) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            provider.clearCachedData(uuid);
            return;
        }

        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            currentCurrency.clearCachedData(uuid);
        }
    }

    private void purgeTransactionsOlderThanCache(final long cutoffTimestamp) {
        final BaseProvider provider = getBackendProvider();
        if (provider != null) {
            provider.purgeTransactionsOlderThan(cutoffTimestamp);
            return;
        }

        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            currentCurrency.purgeTransactionsOlderThan(cutoffTimestamp);
        }
    }

    private boolean transactionsDisabled() {
        // Reads the enabled flag from the currency object when it exists, otherwise from the
        // bootstrap settings; the provider is not consulted.
        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            return !currentCurrency.getTransactions().isEnabled();
        }

        return !getBootstrap().transactions.isEnabled();
    }

    private int getTransactionsMaxDays() {
        final BaseCurrency currentCurrency = main.currency;
        if (currentCurrency != null) {
            return currentCurrency.getTransactions().getMaxDays();
        }

        return getBootstrap().transactions.getMaxDays();
    }

    @NotNull
    private BigDecimal getStartingBalance() {
        // The starting balance always comes from the bootstrap settings, or their defaults when no
        // bootstrap is set.
        return BigDecimal.valueOf(getBootstrap().economy.getStartingBalance());
    }

    @Nullable
    private BaseProvider getBackendProvider() {
        // A null economy gives null and sends the helpers on to the currency object; any object
        // that is not a BaseProvider throws ClassCastException here.
        return (BaseProvider) main.economy;
    }

    @NotNull
    private CurrencyBootstrap getBootstrap() {
        final CurrencyBootstrap bootstrap = main.currencyBootstrap;
        // Falls back to the built-in defaults when no bootstrap is set.
        return bootstrap == null ? CurrencyBootstrap.DEFAULT : bootstrap;
    }

    private long getCutoffTimestamp() {
        // Example: a 7-day limit gives now minus 604,800,000 ms. A limit of zero or less returns
        // now, so every existing entry counts as older than the cutoff.
        final int maxDays = getTransactionsMaxDays();
        if (maxDays <= 0) {
            return System.currentTimeMillis();
        }

        return System.currentTimeMillis() - (maxDays * 86_400_000L);
    }

    @NotNull
    private String usersTable() {
        // The name comes from sanitizeTable, which leaves only letters, digits and underscores,
        // and is spliced directly into every statement.
        return config.getTable();
    }

    @NotNull
    private String transactionsTable() {
        return config.getTable() + "_transactions";
    }

    @NotNull
    private String rollbacksTable() {
        return config.getTable() + "_rollbacks";
    }

    @NotNull
    private String usersTableCreateSql() {
        // Balances are stored as TEXT, written with toPlainString and read back through
        // toBigDecimal, so the decimal digits and scale survive exactly: "12.50" comes back as
        // 12.50.
        return "CREATE TABLE IF NOT EXISTS " + usersTable() + " ("
                + "uuid VARCHAR(36) PRIMARY KEY, "
                + "name VARCHAR(64) NOT NULL, "
                + "balance TEXT NOT NULL"
                + ")";
    }

    @NotNull
    private String transactionsTableCreateSql() {
        // id is the internal row id with each dialect's auto-increment form; the backfill orders
        // by it, while tx_id is the id the rest of the code uses.
        final String idColumn;
        switch (config.getType()) {
            case MYSQL:
            case MARIADB:
                idColumn = "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY";
                break;
            case POSTGRES:
            case POSTGRESQL:
                idColumn = "id BIGSERIAL PRIMARY KEY";
                break;
            case SQLITE:
            default:
                idColumn = "id INTEGER PRIMARY KEY AUTOINCREMENT";
                break;
        }

        return "CREATE TABLE IF NOT EXISTS " + transactionsTable() + " ("
                + idColumn + ", "
                + "tx_id BIGINT NOT NULL, "
                + "uuid VARCHAR(36) NOT NULL, "
                + "amount TEXT NOT NULL, "
                + "balance TEXT NOT NULL, "
                + "type VARCHAR(32) NOT NULL, "
                + "reason TEXT NULL, "
                + "successful BOOLEAN NOT NULL, "
                + "created_at BIGINT NOT NULL"
                + ")";
    }

    @NotNull
    private String rollbacksTableCreateSql() {
        // The primary key on transaction_id allows one marker per transaction.
        return "CREATE TABLE IF NOT EXISTS " + rollbacksTable() + " ("
                + "transaction_id BIGINT PRIMARY KEY, "
                + "actor_uuid VARCHAR(36) NULL, "
                + "created_at BIGINT NOT NULL"
                + ")";
    }

    @NotNull
    private String createTransactionsIndexSql() {
        // Index names derive from the configured table name, so each table prefix gets its own
        // set.
        final String indexName = "idx_" + transactionsTable() + "_uuid_created";
        switch (config.getType()) {
            case MYSQL:
            case MARIADB:
                return "CREATE INDEX " + indexName + " ON " + transactionsTable() + " (uuid, created_at)";
            case POSTGRES:
            case POSTGRESQL:
            case SQLITE:
            default:
                return "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + transactionsTable() + " (uuid, created_at)";
        }
    }

    @NotNull
    private String createTransactionsIdIndexSql() {
        // Unique, so any two rows sharing a tx_id, such as several legacy zeros, make its creation
        // fail until they are renumbered.
        final String indexName = "idx_" + transactionsTable() + "_tx_id";
        switch (config.getType()) {
            case MYSQL:
            case MARIADB:
                return "CREATE UNIQUE INDEX " + indexName + " ON " + transactionsTable() + " (tx_id)";
            case POSTGRES:
            case POSTGRESQL:
            case SQLITE:
            default:
                return "CREATE UNIQUE INDEX IF NOT EXISTS " + indexName + " ON " + transactionsTable() + " (tx_id)";
        }
    }

    @NotNull
    private String createRollbacksIndexSql() {
        final String indexName = "idx_" + rollbacksTable() + "_created";
        switch (config.getType()) {
            case MYSQL:
            case MARIADB:
                return "CREATE INDEX " + indexName + " ON " + rollbacksTable() + " (created_at)";
            case POSTGRES:
            case POSTGRESQL:
            case SQLITE:
            default:
                return "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + rollbacksTable() + " (created_at)";
        }
    }

    @NotNull
    private String upsertUserSql() {
        switch (config.getType()) {
            case MYSQL:
            case MARIADB:
                return "INSERT INTO " + usersTable() + " (uuid, name, balance) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE name = ?, balance = ?";
            case POSTGRES:
            case POSTGRESQL:
            case SQLITE:
            default:
                return "INSERT INTO " + usersTable() + " (uuid, name, balance) VALUES (?, ?, ?) "
                        + "ON CONFLICT(uuid) DO UPDATE SET name = EXCLUDED.name, balance = EXCLUDED.balance";
        }
    }

    @NotNull
    private String resolveName(@NotNull final UUID uuid, @Nullable final String preferred) {
        if (preferred != null && !preferred.trim().isEmpty()) {
            return preferred.trim();
        }

        final OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline.getName() != null && !offline.getName().trim().isEmpty()) {
            return offline.getName().trim();
        }

        return uuid.toString();
    }

    @NotNull
    private String normalizeTopKey(@NotNull final UUID uuid, @Nullable final String name) {
        if (name == null) {
            return uuid.toString();
        }

        final String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return uuid.toString();
        }

        if (trimmed.equalsIgnoreCase(uuid.toString())) {
            return uuid.toString();
        }

        return trimmed.toLowerCase(Locale.ENGLISH);
    }

    @NotNull
    private BigDecimal toBigDecimal(@Nullable final String value) {
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }

        try {
            return new BigDecimal(value.trim());
        } catch (Throwable ignored) {
            return BigDecimal.ZERO;
        }
    }

    @NotNull
    private Transaction toTransaction(@NotNull final ResultSet resultSet) throws SQLException {
        final BigDecimal amount = toBigDecimal(resultSet.getString("amount"));
        final BigDecimal balance = toBigDecimal(resultSet.getString("balance"));
        final String rawType = resultSet.getString("type");
        final String reason = resultSet.getString("reason");
        final boolean successful = resultSet.getBoolean("successful");
        final long createdAt = resultSet.getLong("created_at");
        long transactionId = resultSet.getLong("tx_id");

        final com.obrarix.libs.vault.economy.Transaction libraryTransaction =
                new com.obrarix.libs.vault.economy.Transaction(amount, balance, parseType(rawType));
        libraryTransaction.setSuccessful(successful);
        if (transactionId > 0L) {
            transactionSequence.accumulateAndGet(transactionId, Math::max);
        } else {
            transactionId = nextTransactionId();
        }

        return new Transaction(libraryTransaction, reason, createdAt, transactionId);
    }

    @NotNull
    private com.obrarix.libs.vault.economy.Transaction.Type parseType(@Nullable final String rawType) {
        final com.obrarix.libs.vault.economy.Transaction.Type[] values =
                com.obrarix.libs.vault.economy.Transaction.Type.values();

        if (rawType != null) {
            for (com.obrarix.libs.vault.economy.Transaction.Type type : values) {
                if (type.name().equalsIgnoreCase(rawType)) {
                    return type;
                }
            }
        }

        return values[0];
    }

    private void run(final boolean asynchronous, @NotNull final Runnable runnable) {
        // Runs the task on the executor or inline on the calling thread; inline runs let the
        // task's exceptions reach the caller.
        if (asynchronous) {
            executor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Reads the config.database section once, filling gaps with defaults; a missing section throws
     * at construction.
     */
    static class ConfigImpl implements Config {

        @Getter
        private Type type = Type.SQLITE;

        @Getter
        private final String host, database, username, password, table;

        private final boolean useSsl;

        @Getter
        private final int port;

        @Getter
        private final String SQLiteFile;

        @Getter
        private Pool pool = Pool.DEFAULT_POOL;

        ConfigImpl(final ConfigurableFile file) {
            ConfigurationSection section = file.getSection("config.database");
            Objects.requireNonNull(section, "Database config is null");

            try {
                // A missing type gives an empty string, which valueOf rejects, so the SQLite
                // default set above stays.
                this.type = Type.valueOf(section.getString("type", "").toUpperCase());
            } catch (Throwable ignored) {
                // Use SQLite as default when type is missing or invalid.
            }

            this.host = section.getString("host", "localhost");
            // The default port applies whatever the database type.
            this.port = section.getInt("port", 3306);
            this.database = section.getString("database", "cybertokens");
            this.username = section.getString("username", "root");
            this.password = section.getString("password", "");
            // Example: "my-tokens!" becomes "mytokens", and a blank value or one like "--" that
            // has no allowed characters left becomes "tokens".
            this.table = sanitizeTable(section.getString("table", "tokens"));
            this.useSsl = section.getBoolean("ssl", true);
            this.SQLiteFile = section.getString("sqlite.file", "plugins/CyberTokens/database.db");

            ConfigurationSection pool = section.getConfigurationSection("pool");
            if (pool == null) {
                // Without a pool subsection the default pool settings stay.
                return;
            }

            // Reads each value from the section on every call rather than copying it, with floors
            // of 2 connections and 1000 ms.
            this.pool = new Pool() {
                @Override
                @NotNull
                public String getName() {
                    return pool.getString("name", "CTK-DB");
                }

                @Override
                public int getMaxSize() {
                    return Math.max(2, pool.getInt("max-pool-size", DEFAULT_POOL.getMaxSize()));
                }

                @Override
                public int getMinIdle() {
                    final int min = pool.getInt("min-idle", DEFAULT_POOL.getMinIdle());
                    // Clamps minimum idle into the range from 1 to the maximum size: min-idle 10
                    // with a maximum of 4 gives 4, and 0 gives 1.
                    return Math.max(1, Math.min(getMaxSize(), min));
                }

                @Override
                public int getConnectionTimeout() {
                    return Math.max(1000, pool.getInt("connection-timeout-ms", DEFAULT_POOL.getConnectionTimeout()));
                }
            };
        }

        @NotNull
        private static String sanitizeTable(@Nullable final String raw) {
            if (raw == null || raw.trim().isEmpty()) {
                return "tokens";
            }

            final String clean = raw.trim().replaceAll("[^A-Za-z0-9_]", "");
            if (clean.isEmpty()) {
                return "tokens";
            }

            return clean;
        }

        @Override
        public boolean useSsl() {
            return useSsl;
        }
    }

    /**
     * Carries the user, balance and history that readOrCreateUser found or created, so callers can
     * fill the caches and record a snapshot from one read.
     */
    private static final class LoadedData {
        @Getter
        private final CTKUser user;

        @Getter
        private final BigDecimal balance;

        @Getter
        private final List<Transaction> transactions;

        private LoadedData(@NotNull final CTKUser user,
                           @NotNull final BigDecimal balance,
                           @NotNull final List<Transaction> transactions) {
            this.user = user;
            this.balance = balance;
            this.transactions = transactions;
        }
    }

    /**
     * Fingerprint of a balance and history that updateInternal compares to decide whether to
     * write. The balance is compared as its plain string, so 10.0 and 10.00 differ and trigger a
     * write.
     */
    private static final class SnapshotState {
        private final String balance;
        private final int transactionsHash;
        private final int transactionsSize;

        private SnapshotState(final String balance, final int transactionsHash, final int transactionsSize) {
            this.balance = balance;
            this.transactionsHash = transactionsHash;
            this.transactionsSize = transactionsSize;
        }

        @NotNull
        static SnapshotState of(@NotNull final BigDecimal balance, @NotNull final List<Transaction> transactions) {
            // Order-sensitive rolling hash over each transaction's stored fields, so reordering
            // the same entries changes it; the count is kept beside it.
            int hash = 1;
            for (Transaction transaction : transactions) {
                hash = 31 * hash + Objects.hash(
                        transaction.getTransactionId(),
                        transaction.getAmount().toPlainString(),
                        transaction.getBalance().toPlainString(),
                        transaction.getType().name(),
                        transaction.getReason(),
                        transaction.isSuccessful(),
                        transaction.getCreatedAt()
                );
            }

            return new SnapshotState(balance.toPlainString(), hash, transactions.size());
        }

        @Override
        public boolean equals(final Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof SnapshotState)) {
                return false;
            }

            SnapshotState that = (SnapshotState) object;
            return transactionsHash == that.transactionsHash
                    && transactionsSize == that.transactionsSize
                    && Objects.equals(balance, that.balance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(balance, transactionsHash, transactionsSize);
        }
    }
}
