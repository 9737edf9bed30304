/*
 * Keeps a balance and a transaction history for each player UUID in memory and exposes them
 * through the economy provider interface. Deposits and withdrawals from outside enter through
 * `change`. It hands them to the plugin's currency when a user can be resolved; otherwise `mutate`
 * applies them straight to the balance map. The currency wraps its own calls in `byCurrency`, and
 * a thread-local flag then sends them directly to `mutate`, so they are not routed back to the
 * currency. Players are resolved by `ensureUser`, which tries the user manager's cache, then a
 * load, then the database, and history lists are pruned against the transactions settings on every
 * read and write.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.libs.vault.economy.EconomyProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.Getter;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BaseProvider implements EconomyProvider {

    /**
     * The plugin.
     */
    @Getter
    private final CyberTokens plugin;

    /**
     * History per player. The lists are `CopyOnWriteArrayList`, so `removeIf` during pruning and
     * adds from other threads can run at once. An entry is removed when its list empties or when
     * transactions are disabled.
     */
    private final Map<UUID, List<Transaction>> transactionMap = new ConcurrentHashMap<>();
    /**
     * A UUID missing from this map reads as zero through `getCachedBalance`; only `mutate` and the
     * package-level setters write it.
     */
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    /**
     * True on a thread while the currency calls the economy.
     */
    private static final ThreadLocal<Boolean> CURRENCY_CALL = ThreadLocal.withInitial(() -> false);

    BaseProvider(@NotNull CyberTokens main) {
        plugin = Objects.requireNonNull(main, "main");
    }

    @Override
    public @NotNull String getName() {
        return plugin.getDescription().getName();
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public @NotNull String getCurrencyName(boolean single) {
        var bootstrap = getBootstrap();
        return single ? bootstrap.singleName : bootstrap.pluralName;
    }

    @Override
    public int getDecimals() {
        // A negative decimal count from the format settings is reported as 0.
        return Math.max(0, getBootstrap().format.getDecimals());
    }

    @Override
    public @NotNull BigDecimal getBalance(OfflinePlayer player) {
        if (player == null) {
            return BigDecimal.ZERO;
        }

        // This is a lookup only (`createIfMissing` false). The balance is keyed by the resolved
        // user's UUID, or else by the player's UUID, and a player with no entry reads as zero.
        CTKUser user = ensureUser(player, false);
        if (user != null) {
            return getCachedBalance(user.getUuid());
        }

        return getCachedBalance(player.getUniqueId());
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        if (player == null || !isEnabled()) {
            return false;
        }

        // A user already held by the user manager counts as an account without asking the
        // database.
        if (plugin.userManager.get(player.getUniqueId(), true) != null) {
            return true;
        }

        return isStored(player);
    }

    @Override
    public boolean createAccount(OfflinePlayer player) {
        if (player == null || !isEnabled()) {
            return false;
        }

        // Returns true only when the account was missing before and exists afterwards, so an
        // existing account gives false.
        boolean exists = hasAccount(player);
        if (!exists) {
            ensureUser(player, true);
        }

        return !exists && hasAccount(player);
    }

    @Override
    public @NotNull com.obrarix.libs.vault.economy.Transaction withdraw(OfflinePlayer player, BigDecimal amount) {
        return change(player, amount, false);
    }

    @Override
    public @NotNull com.obrarix.libs.vault.economy.Transaction deposit(OfflinePlayer player, BigDecimal amount) {
        return change(player, amount, true);
    }

    /**
     * Other plug-ins' deposits and withdrawals (Vault, the services manager) go through the
     * currency, so they are logged and fire TransactionEvent like the plug-in's own. The currency's
     * own calls, made inside {@link #byCurrency}, only change the balance.
     */
    private @NotNull com.obrarix.libs.vault.economy.Transaction change(
            @Nullable OfflinePlayer player,
            @Nullable BigDecimal amount,
            boolean deposit) {
        // A user is resolved, and may be created, only outside `byCurrency`, for a non-null player
        // and with a currency present. Every other case goes to `mutate`.
        CTKUser user = CURRENCY_CALL.get() || player == null || plugin.currency == null ? null : ensureUser(player, true);
        if (user == null) {
            return mutate(player, amount, deposit);
        }

        return deposit ? plugin.currency.addBalance(user, amount, null) : plugin.currency.removeBalance(user, amount, null);
    }

    /**
     * Runs an economy call of the currency, which logs the change itself.
     */
    static <T> T byCurrency(@NotNull Supplier<T> call) {
        // The flag is reset in `finally`, so a call that throws does not leave this thread marked
        // as a currency call.
        CURRENCY_CALL.set(true);
        try {
            return call.get();
        } finally {
            CURRENCY_CALL.set(false);
        }
    }

    /**
     * Synchronized, so two changes on different threads never start from the same balance.
     */
    private synchronized @NotNull com.obrarix.libs.vault.economy.Transaction mutate(
            @Nullable OfflinePlayer player,
            @Nullable BigDecimal amount,
            boolean deposit) {
        var type = deposit
                ? com.obrarix.libs.vault.economy.Transaction.Type.DEPOSIT
                : com.obrarix.libs.vault.economy.Transaction.Type.WITHDRAW;
        // The balance read here only fills the failed transactions returned just below.
        BigDecimal current = player == null ? BigDecimal.ZERO : getBalance(player);
        // A zero amount passes this check and a negative one fails, for deposits and withdrawals
        // alike.
        if (player == null || amount == null || amount.signum() < 0 || !isEnabled()) {
            return new com.obrarix.libs.vault.economy.Transaction(amount, current, type).setSuccessful(false).setReceiver(player);
        }

        CTKUser user = ensureUser(player, true);
        if (user == null) {
            return new com.obrarix.libs.vault.economy.Transaction(amount, current, type).setSuccessful(false).setReceiver(player);
        }

        // The balance is read again under the resolved user's UUID, which is the key the update is
        // written to.
        current = getCachedBalance(user.getUuid());
        BigDecimal updated = deposit ? current.add(amount) : current.subtract(amount);

        BigDecimal maxBalance = getBootstrap().economy.getMaxBalance();
        // Reaching the maximum exactly is allowed. For example, a balance of 90 with a maximum of
        // 100 fails a deposit of 20 (110 > 100) and keeps 90, but accepts a deposit of 10.
        if (deposit && updated.compareTo(maxBalance) > 0) {
            return new com.obrarix.libs.vault.economy.Transaction(amount, current, type).setSuccessful(false).setReceiver(player);
        }

        // Without `preventNegative` the balance may drop below zero: withdrawing 8 from 5 leaves
        // -3.
        if (!deposit && getBootstrap().economy.preventNegative() && updated.compareTo(BigDecimal.ZERO) < 0) {
            return new com.obrarix.libs.vault.economy.Transaction(amount, current, type).setSuccessful(false).setReceiver(player);
        }

        // The returned transaction carries the new balance, while failures above carry the
        // unchanged one.
        setCachedBalance(user.getUuid(), updated);
        return new com.obrarix.libs.vault.economy.Transaction(amount, updated, type).setSuccessful(true).setReceiver(player);
    }

    private @Nullable CTKUser ensureUser(@NotNull OfflinePlayer player, boolean createIfMissing) {
        // Without a user manager or database no user resolves, so `mutate` fails every change.
        if (plugin.userManager == null || plugin.database == null) {
            return null;
        }

        UUID uuid = player.getUniqueId();
        CTKUser cached = plugin.userManager.get(uuid, true);
        if (cached != null) {
            return cached;
        }

        // While the plugin is disabled only users already cached are returned.
        if (!isEnabled()) {
            return null;
        }

        // A load is tried when creating, or when the database already holds the player. Exceptions
        // from it are swallowed, and the result is read back from the cache.
        if (createIfMissing || isStored(player)) {
            try {
                plugin.userManager.load(player, false);
            } catch (Throwable ignored) {
            }

            CTKUser loaded = plugin.userManager.get(uuid, true);
            if (loaded != null) {
                return loaded;
            }

            // Lookup-only callers get null here rather than the database user.
            if (!createIfMissing) {
                return null;
            }

            // Fall back to the database-backed user
            return plugin.database.get(uuid);
        }

        return null;
    }

    private boolean isStored(@NotNull OfflinePlayer player) {
        // Without a connected database this answers false and sends no query.
        if (plugin.database == null || !plugin.database.isConnected()) {
            return false;
        }

        try {
            // The check is made with a short-lived user wrapper built from the player. Any error
            // counts as not stored.
            return plugin.database.isLoaded(asUser(player));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private @NotNull CTKUser asUser(@NotNull OfflinePlayer player) {
        if (player instanceof Player) {
            return new UserManagerImpl.OnlineUser((Player) player);
        }

        return new UserManagerImpl.OfflineUser(player.getUniqueId(), player.getName());
    }

    @NotNull BigDecimal getCachedBalance(@NotNull UUID uuid) {
        return this.balances.getOrDefault(uuid, BigDecimal.ZERO);
    }

    void setCachedBalance(@NotNull UUID uuid, @NotNull BigDecimal balance) {
        this.balances.put(uuid, balance);
    }

    void clearCachedBalance(@NotNull UUID uuid) {
        this.balances.remove(uuid);
    }

    @NotNull Map<UUID, BigDecimal> getCachedBalancesSnapshot() {
        // A copy, so callers can iterate it while balances keep changing.
        return new HashMap<>(this.balances);
    }

    @NotNull List<Transaction> getTransactionSnapshot(@NotNull UUID uuid) {
        // Pruning runs first, so expired entries, or any entries at all when transactions are
        // disabled, are never returned. The returned list is a fresh copy the caller may change.
        this.pruneTransactions(uuid);
        var list = this.transactionMap.get(uuid);
        return list == null || list.isEmpty() ? new ArrayList<>() : new ArrayList<>(list);
    }

    void setTransactionSnapshot(@NotNull UUID uuid, @NotNull List<Transaction> transactions) {
        Objects.requireNonNull(transactions, "transactions");
        // Copied, so later changes to the caller's list do not reach the stored history.
        var values = new CopyOnWriteArrayList<>(transactions);
        this.transactionMap.put(uuid, values);
        this.pruneTransactions(uuid);
    }

    void addTransaction(@NotNull UUID uuid, @NotNull Transaction transaction) {
        // Added inside compute, so a prune that drops an emptied list cannot drop this entry with it.
        this.transactionMap.compute(uuid, (key, list) -> {
            final List<Transaction> values = list == null ? new CopyOnWriteArrayList<>() : list;
            values.add(transaction);
            return values;
        });
        // The new entry can be dropped at once if transactions are disabled or it is older than
        // the cutoff.
        this.pruneTransactions(uuid);
    }

    void clearCachedData(@NotNull UUID uuid) {
        this.clearCachedBalance(uuid);
        this.transactionMap.remove(uuid);
    }

    void purgeTransactionsOlderThan(long cutoffTimestamp) {
        // A cutoff of zero or less leaves every history untouched.
        if (cutoffTimestamp <= 0L) {
            return;
        }

        for (var entry : this.transactionMap.entrySet()) {
            var values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }

            values.removeIf(transaction -> transaction.getCreatedAt() < cutoffTimestamp);
            if (values.isEmpty()) {
                // The entry is removed only if the list is still empty, so a transaction added in
                // between is kept.
                this.transactionMap.computeIfPresent(entry.getKey(), (key, list) -> list.isEmpty() ? null : list);
            }
        }
    }

    void revalidateTransactionsSettings() {
        // The key set is copied because pruning removes entries from the map.
        for (var uuid : new ArrayList<>(this.transactionMap.keySet())) {
            this.pruneTransactions(uuid);
        }
    }

    private void pruneTransactions(@NotNull UUID uuid) {
        // Disabled transactions, or a `max-days` of zero or less, drop the player's whole history.
        if (!getBootstrap().transactions.isEnabled()) {
            this.transactionMap.remove(uuid);
            return;
        }

        int maxDays = getBootstrap().transactions.getMaxDays();
        if (maxDays <= 0) {
            this.transactionMap.remove(uuid);
            return;
        }

        var values = this.transactionMap.get(uuid);
        if (values == null || values.isEmpty()) {
            return;
        }

        // The cast to long matters: 30 days is 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647.
        long cutoff = System.currentTimeMillis() - ((long) maxDays * 24L * 60L * 60L * 1000L);
        values.removeIf(transaction -> transaction.getCreatedAt() < cutoff);
        // Dropped only while still empty, so a transaction added meanwhile stays in the map.
        if (values.isEmpty()) {
            this.transactionMap.computeIfPresent(uuid, (key, list) -> list.isEmpty() ? null : list);
        }
    }

    /**
     * Falls back to the built-in defaults while no configuration has been loaded.
     */
    private @NotNull CurrencyBootstrap getBootstrap() {
        CurrencyBootstrap bootstrap = plugin.currencyBootstrap;
        return bootstrap == null ? CurrencyBootstrap.DEFAULT : bootstrap;
    }
}
