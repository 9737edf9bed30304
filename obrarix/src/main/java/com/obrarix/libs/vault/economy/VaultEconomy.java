/*
 * Bridges Vault's Economy interface onto an EconomyProvider, so that other plug-ins using Vault
 * reach the provider's balances. register builds one bridge for a provider, offers it to the
 * Bukkit services manager under Economy at Normal priority, and records it in a shared concurrent
 * map, so that unregister can later find and withdraw that same instance. Each balance call turns
 * Vault's double into a BigDecimal through BigDecimal.valueOf, delegates to the provider, and
 * turns the result back into a double. Deposits and withdrawals pass their Transaction through
 * respond, which builds Vault's EconomyResponse.
 */
package com.obrarix.libs.vault.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.jetbrains.annotations.NotNull;

/**
 * The Vault bridge: Vault's economy answered by an EconomyProvider. Only loaded once Vault is
 * known to be enabled, since it needs Vault's classes.
 */
@RequiredArgsConstructor
final class VaultEconomy implements Economy {

    /**
     * Keyed by provider, and static so that unregister can reach it without the plug-in; each
     * provider maps to the bridge stored last for it.
     */
    private static final Map<EconomyProvider, VaultEconomy> BRIDGES = new ConcurrentHashMap<>();

    private final EconomyProvider provider;

    static void register(@NotNull Plugin plugin, @NotNull EconomyProvider provider) {
        final VaultEconomy bridge = new VaultEconomy(provider);
        // The bridge is recorded only after the services manager has accepted it, so if
        // registration throws there is nothing in the map to withdraw.
        plugin.getServer().getServicesManager().register(Economy.class, bridge, plugin, ServicePriority.Normal);
        BRIDGES.put(provider, bridge);
    }

    static void unregister(@NotNull EconomyProvider provider) {
        // remove both looks up and forgets the bridge, so a second unregister for the same
        // provider finds null and does nothing.
        final VaultEconomy bridge = BRIDGES.remove(provider);
        if (bridge != null) {
            Bukkit.getServicesManager().unregister(Economy.class, bridge);
        }
    }

    @Override
    public boolean isEnabled() {
        return provider.isEnabled();
    }

    @Override
    public String getName() {
        return provider.getName();
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return provider.getDecimals();
    }

    /**
     * The amount cut to the provider's decimals, then the currency name: 2.5 gives "2.50 Coins".
     */
    @Override
    public String format(double amount) {
        // RoundingMode.DOWN truncates toward zero, so 2.999 with two decimals shows 2.99. The
        // singular name is chosen from the raw double, so 1.009 shows "1.00 Coins" in the plural.
        return BigDecimal.valueOf(amount).setScale(provider.getDecimals(), RoundingMode.DOWN).toPlainString()
                + " " + provider.getCurrencyName(amount == 1);
    }

    @Override
    public String currencyNamePlural() {
        return provider.getCurrencyName(false);
    }

    @Override
    public String currencyNameSingular() {
        return provider.getCurrencyName(true);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return provider.hasAccount(player);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        // doubleValue rounds to the nearest double, so balances with more significant digits than
        // a double holds come back inexact.
        return provider.getBalance(player).doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // compareTo ignores scale, so a balance of 5.00 against an amount of 5.0 counts as enough.
        return provider.getBalance(player).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return respond(provider.withdraw(player, BigDecimal.valueOf(amount)), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return respond(provider.deposit(player, BigDecimal.valueOf(amount)), amount);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return provider.createAccount(player);
    }

    /**
     * The response echoes the double that Vault passed in, not the Transaction's own amount. The
     * balance is the one the provider reports after the call, and the error text is set only on
     * failure.
     */
    private static @NotNull EconomyResponse respond(@NotNull Transaction transaction, double amount) {
        final boolean success = transaction.isSuccessful();
        return new EconomyResponse(amount, transaction.getBalance().doubleValue(),
                success ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE,
                success ? null : "The transaction could not be completed.");
    }
}
