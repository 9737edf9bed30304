/*
 * Implements the plugin's currency on top of main.economy, which it casts to BaseProvider for
 * cached balances and transaction history. Each balance-changing call reads the starting balance,
 * runs one economy operation through BaseProvider.byCurrency and tags its sender and receiver. It
 * then hands the result to registerTransaction, which on success assigns a database id, records
 * the entry, updates the cached balance and fires a TransactionEvent. Settings come from
 * main.currencyBootstrap, or the default bootstrap when that is null, and reload() copies them in.
 * When main.economy is null, the provider-backed helpers return zero or an empty list, or do
 * nothing.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.currency.Currency;
import com.obrarix.ctk.currency.Format;
import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.currency.settings.Economy;
import com.obrarix.ctk.currency.settings.Transactions;
import com.obrarix.ctk.currency.settings.payment.Payments;
import com.obrarix.ctk.event.TransactionEvent;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.ctk.user.Database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Currency backed by the plugin's economy. The settings sit in volatile fields that reload()
 * replaces together, so readers never need a lock. Balance changes are synchronized, so two of them
 * never read the same old balance and one never caches its result over a later change.
 */
@Getter
class BaseCurrency implements Currency {

    private final CyberTokens main;
    /**
     * Built with this currency in the constructor and given the "events" section again on every
     * reload.
     */
    private final CurrencyEventController eventController;

    @Override
    public String getSymbol() {
        return symbol;
    }

    public String getSingle() {
        return single;
    }

    public String getPlural() {
        return plural;
    }

    @Override
    public Format getFormat() {
        return format;
    }

    @Override
    public Economy getEconomy() {
        return economy;
    }

    @Override
    public Payments getPayments() {
        return payments;
    }

    @Override
    public Transactions getTransactions() {
        return transactions;
    }

    /**
     * Field initializers run before the constructor body, and the constructor calls reload(), so
     * these defaults are replaced before construction finishes.
     */
    private volatile String symbol = "$";

    private volatile String single = "Coin";

    private volatile String plural = "Coins";

    private volatile Format format = CurrencyBootstrap.DEFAULT.format;

    private volatile Economy economy = CurrencyBootstrap.DEFAULT.economy;

    private volatile Payments payments = CurrencyBootstrap.DEFAULT.payments;

    private volatile Transactions transactions = CurrencyBootstrap.DEFAULT.transactions;

    BaseCurrency(CyberTokens main) {
        this.main = main;
        // Must be created before reload() runs, because reload() calls eventController.reload and
        // would fail on a null controller.
        this.eventController = new CurrencyEventController(this);
        reload();
    }

    /**
     * Shares the instance lock with the balance-changing methods, so a reload never interleaves
     * with a balance change. The provider and event controller are refreshed only after every
     * setting field holds the new bootstrap values.
     */
    synchronized void reload() {
        final CurrencyBootstrap bootstrap = getBootstrap();
        symbol = bootstrap.symbol;
        single = bootstrap.singleName;
        plural = bootstrap.pluralName;
        format = bootstrap.format;
        economy = bootstrap.economy;
        payments = bootstrap.payments;
        transactions = bootstrap.transactions;
        final BaseProvider provider = getProvider();
        if (provider != null) provider.revalidateTransactionsSettings();
        eventController.reload(main.getEvents().getSection("events"));
    }

    @NotNull
    @Override
    public String getName(boolean single) {
        // True selects the singular name and false selects the plural, for example "Coin" versus
        // "Coins" with the defaults.
        return single ? this.single : plural;
    }

    @NotNull
    @Override
    public Transaction addBalance(CTKUser user, BigDecimal amount, @Nullable String reason) {
        // Passes a null actor, so the transaction keeps whatever sender the economy assigned.
        return addBalance(null, user, amount, reason);
    }

    @NotNull
    @Override
    public synchronized Transaction addBalance(@Nullable CommandSender actor, CTKUser user, BigDecimal amount, @Nullable String reason) {
        // Read before the deposit so the event can report both the old and the new balance.
        final BigDecimal initialBalance = getBalance(user);

        final com.obrarix.libs.vault.economy.Transaction transaction = BaseProvider.byCurrency(() -> main.economy.deposit(user.getOffline(), amount));
        // The sender is overwritten only for a non-null actor, while the receiver is always the
        // target user's offline player.
        if (actor != null) transaction.setSender(actor);
        transaction.setReceiver(user.getOffline());

        return registerTransaction(user, initialBalance, transaction, reason);
    }

    @NotNull
    @Override
    public Transaction removeBalance(CTKUser user, BigDecimal amount, @Nullable String reason) {
        return removeBalance(null, user, amount, reason);
    }

    @NotNull
    @Override
    public synchronized Transaction removeBalance(@Nullable CommandSender actor, CTKUser user, BigDecimal amount, @Nullable String reason) {
        final BigDecimal initialBalance = getBalance(user);

        // Same flow as addBalance, but withdraws; an unsuccessful withdrawal is returned
        // unrecorded by registerTransaction.
        final com.obrarix.libs.vault.economy.Transaction transaction = BaseProvider.byCurrency(() -> main.economy.withdraw(user.getOffline(), amount));
        if (actor != null) transaction.setSender(actor);
        transaction.setReceiver(user.getOffline());

        return registerTransaction(user, initialBalance, transaction, reason);
    }

    @NotNull
    @Override
    public Transaction setBalance(CTKUser user, BigDecimal amount, @Nullable String reason) {
        return setBalance(null, user, amount, reason);
    }

    @NotNull
    @Override
    public synchronized Transaction setBalance(@Nullable CommandSender actor, CTKUser user, BigDecimal amount, @Nullable String reason) {
        final BigDecimal initialBalance = getBalance(user);

        // Sets the balance outright; the initial balance read above is still passed on, so the
        // event shows the before and after values.
        final com.obrarix.libs.vault.economy.Transaction transaction = BaseProvider.byCurrency(() -> main.economy.set(user.getOffline(), amount));
        if (actor != null) transaction.setSender(actor);
        transaction.setReceiver(user.getOffline());

        return registerTransaction(user, initialBalance, transaction, reason);
    }

    @NotNull
    @Override
    public synchronized Transaction transferBalance(CommandSender actor, CTKUser user, BigDecimal amount, @Nullable String reason) {
        final BigDecimal initialBalance = getBalance(user);
        // The actor is passed to the economy as the paying side, and the target user is the
        // receiving side.
        final com.obrarix.libs.vault.economy.Transaction transaction = BaseProvider.byCurrency(() -> main.economy.transfer(actor, user.getOffline(), amount));

        if (actor != null) transaction.setSender(actor);
        transaction.setReceiver(user.getOffline());

        return registerTransaction(user, initialBalance, transaction, reason);
    }

    @NotNull
    @Override
    public BigDecimal getBalance(@NotNull CTKUser user) {
        // Prefers the live economy balance. With no economy the provider is also null, so the
        // fallback below yields zero.
        if (main.economy != null) return main.economy.getBalance(user.getOffline());
        return getBalance(user.getUuid());
    }

    /**
     * Ranks the user by loading every user's balance entry and scanning the list in order. It
     * returns a 1-based position, so a match at index 2 gives 3. It returns -1 when there are no
     * users, the list is empty or the user is absent.
     */
    @Override
    public long getTopPosition(@NotNull CTKUser user) {
        Objects.requireNonNull(user, "user");
        final int total = main.getDatabase().countUsers();
        if (total <= 0) return -1L;
        final List<Database.BalanceEntry> entries = main.getDatabase().getTopBalances(0, total);
        if (entries.isEmpty()) return -1L;
        final UUID uuid = user.getUuid();
        for (int i = 0; i < entries.size(); i++) {
            if (uuid.equals(entries.get(i).getUuid())) return i + 1L;
        }
        return -1L;
    }

    @NotNull
    BigDecimal getBalance(@NotNull UUID uuid) {
        final BaseProvider provider = getProvider();
        // Reads the provider's cached value and does not query the economy.
        return provider == null ? BigDecimal.ZERO : provider.getCachedBalance(uuid);
    }

    void setBalance(@NotNull UUID uuid, @NotNull BigDecimal balance) {
        final BaseProvider provider = getProvider();
        if (provider != null) provider.setCachedBalance(uuid, balance);
    }

    @NotNull
    List<Transaction> getTransactionSnapshot(@NotNull UUID uuid) {
        final BaseProvider provider = getProvider();
        // A fresh empty list is returned when no provider exists.
        return provider == null ? new ArrayList<>() : provider.getTransactionSnapshot(uuid);
    }

    void setTransactionSnapshot(@NotNull UUID uuid, @NotNull List<Transaction> transactions) {
        final BaseProvider provider = getProvider();
        if (provider != null) provider.setTransactionSnapshot(uuid, transactions);
    }

    void clearCachedData(@NotNull UUID uuid) {
        final BaseProvider provider = getProvider();
        if (provider != null) provider.clearCachedData(uuid);
    }

    void clearEventState(@NotNull UUID uuid) {
        eventController.clearState(uuid);
    }

    void shutdown() {
        eventController.shutdown();
    }

    void purgeTransactionsOlderThan(long cutoffTimestamp) {
        final BaseProvider provider = getProvider();
        if (provider != null) provider.purgeTransactionsOlderThan(cutoffTimestamp);
    }

    /**
     * Failed transactions come back with the normalized reason but no id, no history entry, no
     * cache update and no event. Successful ones get all four, in that order.
     */
    @NotNull
    private Transaction registerTransaction(@NotNull CTKUser user, @NotNull BigDecimal initialBalance,
                                            @NotNull com.obrarix.libs.vault.economy.Transaction transaction, @Nullable String reason) {
        final String finalReason = normalizeReason(reason);
        final Transaction result = new Transaction(transaction, finalReason);

        if (!transaction.isSuccessful()) {
            return result;
        }

        // The id is -1 when the database call throws.
        result.setTransactionId(nextTransactionId());

        final BaseProvider provider = getProvider();
        if (provider != null) {
            provider.addTransaction(user.getUuid(), result);
            // Caches the balance carried by the result so that later getBalance(uuid) reads match
            // the completed operation.
            provider.setCachedBalance(user.getUuid(), result.getBalance());
        }
        callTransactionEvent(user, result, initialBalance);

        return result;
    }

    @Nullable
    private BaseProvider getProvider() {
        // Unchecked cast: it yields null when main.economy is null, and callers treat null as "no
        // provider".
        return (BaseProvider) main.economy;
    }

    @NotNull
    private CurrencyBootstrap getBootstrap() {
        final CurrencyBootstrap bootstrap = main.currencyBootstrap;
        // Falls back to the built-in defaults when no bootstrap has been loaded.
        return bootstrap == null ? CurrencyBootstrap.DEFAULT : bootstrap;
    }

    private void callTransactionEvent(@NotNull CTKUser receiverFallback,
                                      @NotNull Transaction transaction,
                                      @NotNull BigDecimal initialBalance) {
        // Only players resolve to a user; any other sender, such as the console, gives a null
        // sender in the event.
        final CTKUser sender = resolveActor(transaction.getSender());
        final CTKUser receiver = resolveReceiver(receiverFallback, transaction.getReceiver());
        new TransactionEvent(sender, receiver, transaction, initialBalance, transaction.getBalance()).call();
    }

    @Nullable
    private CTKUser resolveActor(@Nullable CommandSender sender) {
        if (!(sender instanceof Player)) return null;
        final Player player = (Player) sender;
        return main.getUserManager().get(player.getUniqueId(), true);
    }

    /**
     * Returns the fallback when the receiver is null, when it has the fallback's UUID (skipping a
     * lookup), or when the user manager returns null.
     */
    @NotNull
    private CTKUser resolveReceiver(@NotNull CTKUser fallback, @Nullable OfflinePlayer receiver) {
        if (receiver == null) return fallback;
        if (receiver.getUniqueId().equals(fallback.getUuid())) return fallback;

        final CTKUser resolved = main.getUserManager().get(receiver.getUniqueId(), true);
        return resolved == null ? fallback : resolved;
    }

    /**
     * Any Throwable from the database maps to -1, so a transaction is never lost just because id
     * allocation failed.
     */
    private long nextTransactionId() {
        try {
            return main.database.nextTransactionId();
        } catch (Throwable e) {
            return -1L;
        }
    }

    /**
     * Gives null when the reason is null, reason recording is disabled or the trimmed text is
     * empty. Otherwise it trims the text and cuts it to the maximum length when that limit is
     * positive. For example, a limit of 5 turns "  hello world " into "hello", and a limit of 0 or
     * below keeps the full trimmed text.
     */
    @Nullable
    private String normalizeReason(@Nullable String reason) {
        if (reason == null || !transactions.getReasons().record()) {
            return null;
        }

        final String trimmed = reason.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        final int maxLength = transactions.getReasons().getMaxLength();
        if (maxLength > 0 && trimmed.length() > maxLength) {
            return trimmed.substring(0, maxLength);
        }

        return trimmed;
    }

}
