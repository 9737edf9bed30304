/*
 * Checks the economy the plug-in offers to other plug-ins: Vault calls, its own provider service,
 * its transaction event and the placeholders. The test reaches the plug-in's own classes by name
 * through the plug-in's class loader, and calls their methods by reflection. The host's vault and
 * papi commands call the services the way another plug-in would and print what they get. One test
 * switches Vault off with a system property and clears it in a finally block, so later tests run
 * with Vault again.
 */
package com.obrarix.ctk;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicesManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The economy service for other plug-ins and the placeholders. */
class EconomyTest {

    @TempDir
    Path folder;

    @Test
    void vaultDepositAndWithdrawChangeTheBalanceFireTransactionEventAndAreLogged() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Another plug-in's listener, through the Bukkit API and the plug-in's own event class.
            final Class<? extends Event> type = pluginClass("com.obrarix.ctk.event.TransactionEvent").asSubclass(Event.class);
            // A thread-safe list, because the 200 deposits later in this test fire the event from
            // pool threads.
            final List<Object> finals = new CopyOnWriteArrayList<>();
            // An empty Listener with an executor lambda is enough for registerEvent. The listener
            // is owned by CyberTokens, and getFinalBalance is read on every event.
            Bukkit.getPluginManager().registerEvent(type, new Listener() {
            }, EventPriority.MONITOR, (listener, event) -> finals.add(call(type, event, "getFinalBalance")),
                    Bukkit.getPluginManager().getPlugin("CyberTokens"));

            server.run("join Alice", "vault deposit Alice 10").await("[Vault] SUCCESS amount=10.0 balance=110.0");
            server.run("vault withdraw Alice 5").await("[Vault] SUCCESS amount=5.0 balance=105.0");
            // 1000 is more than the 105 held, so the call fails and reports the unchanged 105.
            server.run("vault withdraw Alice 1000").await("[Vault] FAILURE amount=1000.0 balance=105.0");
            server.run("as Alice /balance").await("Your balance: $105");
            // Only the two successful calls appear, so the failed withdraw adds no entry.
            assertEquals("[110.0, 105.0]", finals.toString());
            final String log = server.run("as Alice /token log").await("withdraw | $5 | $105");
            // Splitting on "> #" gives one piece before the first entry, so a length of 3 means
            // exactly two entries, with the failed withdraw unlogged.
            assertTrue(log.contains("deposit | $10 | $110") && log.split("> #").length == 3, log);
            server.run("vault balance Alice").await("[Vault] CyberTokens balance of Alice: 105.0");

            // Deposits on several threads at once each count.
            final Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            final OfflinePlayer alice = Bukkit.getOfflinePlayer("Alice");
            final ExecutorService threads = Executors.newFixedThreadPool(4);
            // Four threads deposit 1 each 200 times; 105 + 200 = 305 holds only if no deposit is
            // lost in the race.
            for (int i = 0; i < 200; i++) threads.execute(() -> economy.depositPlayer(alice, 1));
            threads.shutdown();
            // Without this wait, the balance check could run before all the deposits had finished.
            assertTrue(threads.awaitTermination(30, TimeUnit.SECONDS));
            assertEquals(305.0, economy.getBalance(alice));
        }
    }

    @Test
    void theProviderIsOfferedThroughTheServicesAndVaultAndWithdrawnOnStop() throws Exception {
        final ServicesManager services;
        final Class<?> type;
        final Object fallback;
        // This server gets its own subfolder because a second server in this test needs a separate
        // one.
        try (TestServer server = new TestServer(folder.resolve("a").toFile())) {
            services = Bukkit.getServicesManager();
            type = pluginClass("com.obrarix.libs.vault.economy.EconomyProvider");
            fallback = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> null);
            final Object provider = services.getRegistration(type).getProvider();
            // While the plug-in's provider is registered, detect returns it in place of the
            // fallback.
            assertSame(provider, type.getMethod("detect", type).invoke(null, fallback));
            assertEquals("CyberTokens", call(type, provider, "getName"));
            assertEquals("CyberTokens", services.getRegistration(Economy.class).getProvider().getName());
        }
        // After the server closes, both services are gone, and detect falls back to what it was
        // given.
        assertNull(services.getRegistration(type));
        assertNull(services.getRegistration(Economy.class));
        assertSame(fallback, type.getMethod("detect", type).invoke(null, fallback));

        // Without Vault the bridge is refused with a warning; the plug-in and its service go on.
        System.setProperty("host.vault", "false");
        try (TestServer server = new TestServer(folder.resolve("b").toFile())) {
            server.await("Could not register Vault bridge");
            server.run("vault balance Alice").await("[Vault] no economy is registered");
            server.run("join Alice", "as Alice /balance").await("Your balance: $100");
            final Class<?> service = pluginClass("com.obrarix.libs.vault.economy.EconomyProvider");
            assertEquals("CyberTokens", call(service, Bukkit.getServicesManager().getRegistration(service).getProvider(), "getName"));
        } finally {
            // Cleared even if the test fails, so that later servers start with Vault again.
            System.clearProperty("host.vault");
        }
    }

    @Test
    void payMovesTheAfterTaxAmountAndTakesTheTaxFromThePayer() throws Exception {
        try (TestServer server = new TestServer(folder.toFile(),
                "config.currency.payments.tax.enabled", true, "config.currency.payments.tax.percent", 10.0)) {
            server.run("join Alice", "join Bob", "perm Alice cybertokens.command.pay", "as Alice /pay Bob 50")
                    .await("[Bob] CyberTokens > You received $45 from Alice. New balance: $145");
            server.run("as Alice /balance", "as Bob /balance").await("[Bob] CyberTokens > Your balance: $145");
            server.await("[Alice] CyberTokens > Your balance: $50");
            // The currency's own transfer is logged once, on the receiver's side.
            final String log = server.run("as Bob /token log").await("deposit | $45 | $145 | From Alice");
            // A length of 2 means one entry, the deposit on Bob's side.
            assertEquals(2, log.split("> #").length, log);
        }
    }

    @Test
    void placeholdersShowThePlayersValuesAndDefaultsForOneNotLoaded() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            server.run("join Alice", "/token give Alice 50 bonus").await("New balance: $150");
            server.run("papi Alice %ctk_balance% %ctk_balance_formatted% %ctk_top_position% %ctk_last_amount% "
                    + "%ctk_last_reason% %ctk_transactions_count% %ctk_currency_symbol% %ctk_nope%")
                    .await("[Alice] papi: 150 $150.0 1 50 bonus 1 $ %ctk_nope%");
            server.run("papi Alice %ctk_player_balance% %ctk_player_last_transaction% %ctk_last_type% "
                    + "%ctk_player_last_sender% %ctk_currency_name_single% %ctk_currency_name_plural%")
                    .await("[Alice] papi: 150 1 deposit CONSOLE Coin Coins");
            server.run("papi Zed %ctk_balance% %ctk_player_top_position% %ctk_last_amount% %ctk_last_type% "
                    + "%ctk_last_sender% %ctk_last_reason% %ctk_currency_symbol%")
                    .await("[Zed] papi: 0 0 0 none none No reason $");
        }
    }

    /** A class of the running plug-in, whose class loader the test doesn't share. */
    private static Class<?> pluginClass(String name) throws ClassNotFoundException {
        // Event registration and service lookups match on Class identity, so the type must come
        // from the plug-in's own loader.
        return Bukkit.getPluginManager().getPlugin("CyberTokens").getClass().getClassLoader().loadClass(name);
    }

    /** A method of the plug-in's own class, whose class loader the test doesn't share. */
    private static String call(Class<?> type, Object target, String method) {
        try {
            // Only public methods without arguments are called, and the result is turned into a
            // String. Reflection failures are rethrown unchecked, so the listener lambda can call
            // this.
            return type.getMethod(method).invoke(target).toString();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
