package com.obrarix.libs.vault.economy;

import java.math.BigDecimal;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.jetbrains.annotations.NotNull;

/**
 * An economy offered to other plug-ins through the server's services and, when Vault is enabled,
 * as Vault's economy.
 */
public interface EconomyProvider {

    @NotNull String getName();

    boolean isEnabled();

    @NotNull String getCurrencyName(boolean single);

    int getDecimals();

    @NotNull BigDecimal getBalance(OfflinePlayer player);

    boolean hasAccount(OfflinePlayer player);

    boolean createAccount(OfflinePlayer player);

    @NotNull Transaction withdraw(OfflinePlayer player, BigDecimal amount);

    @NotNull Transaction deposit(OfflinePlayer player, BigDecimal amount);

    /**
     * Brings the balance to the amount through a deposit or withdrawal of the difference, so the
     * same limits apply; the result reports type SET.
     */
    default @NotNull Transaction set(OfflinePlayer player, BigDecimal amount) {
        final BigDecimal difference = amount.subtract(getBalance(player));
        final Transaction result = difference.signum() < 0
                ? withdraw(player, difference.negate())
                : deposit(player, difference);
        return new Transaction(amount, result.getBalance(), Transaction.Type.SET)
                .setSuccessful(result.isSuccessful()).setReceiver(player);
    }

    /**
     * Takes the amount from the sending player and gives it to the receiver, returning the
     * receiver's side. Nothing moves when either side fails: a refused deposit is paid back.
     */
    default @NotNull Transaction transfer(CommandSender sender, OfflinePlayer receiver, BigDecimal amount) {
        if (!(sender instanceof OfflinePlayer) || !withdraw((OfflinePlayer) sender, amount).isSuccessful()) {
            return new Transaction(amount, getBalance(receiver), Transaction.Type.DEPOSIT)
                    .setSuccessful(false).setSender(sender).setReceiver(receiver);
        }

        final Transaction received = deposit(receiver, amount);
        if (!received.isSuccessful()) {
            deposit((OfflinePlayer) sender, amount);
        }
        return received.setSender(sender);
    }

    /**
     * Offers the provider through the services manager, and through Vault when it is enabled.
     * Returns false when Vault is not enabled or its registration fails.
     */
    static boolean register(@NotNull Plugin plugin, @NotNull EconomyProvider provider) {
        plugin.getServer().getServicesManager().register(EconomyProvider.class, provider, plugin, ServicePriority.Normal);
        // VaultEconomy is touched only once Vault is known to be there, so its classes are never
        // looked up on a server without it.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
            return false;
        }

        try {
            VaultEconomy.register(plugin, provider);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static void unregister(@NotNull EconomyProvider provider) {
        Bukkit.getServicesManager().unregister(EconomyProvider.class, provider);
        if (Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            VaultEconomy.unregister(provider);
        }
    }

    /**
     * The provider the services manager ranks first, or the fallback when none is registered.
     */
    static @NotNull EconomyProvider detect(@NotNull EconomyProvider fallback) {
        final RegisteredServiceProvider<EconomyProvider> registration =
                Bukkit.getServicesManager().getRegistration(EconomyProvider.class);
        return registration == null ? fallback : registration.getProvider();
    }
}
