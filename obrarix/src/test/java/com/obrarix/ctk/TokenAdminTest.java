/*
 * Runs the admin subcommands of /token against a console host in a temporary folder. Player lines
 * go through "as" and permissions through "perm". The expect and count helpers imported from
 * BalanceAndPayTest check the printed output. The rollback and purge tests restart the host first
 * so that the history is read from storage, and purge edits the SQLite file between starts.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.obrarix.ctk.BalanceAndPayTest.count;
import static com.obrarix.ctk.BalanceAndPayTest.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The admin subcommands of /token: give, take, set, reset, rollback and purge. */
class TokenAdminTest {

    @TempDir
    Path folder;

    @Test
    void giveTakeSetAndResetChangeTheBalance() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // 100 + 10 = 110, minus 30 = 80, then set to 42.5 and reset to the starting 100.
            server.run("join Bob", "/token give Bob 10 a gift", "/token take Bob 30", "/token set Bob 42.5", "/token reset Bob");
            expect(server, "[CONSOLE] CyberTokens > Added $10 to Bob. New balance: $110 | a gift",
                    "[CONSOLE] CyberTokens > Removed $30 from Bob. New balance: $80 | No reason",
                    "[CONSOLE] CyberTokens > Set Bob balance to $42.5 | No reason",
                    "[CONSOLE] CyberTokens > Reset Bob balance to $100");
        }
    }

    @Test
    void eachSubcommandNeedsItsOwnNode() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // The first give is refused before the give node is granted. After that, give alone
            // works, so take, set, reset, rollback and purge make five more denials, six in all.
            server.run("join Alice", "as Alice /token give Alice 10", "perm Alice cybertokens.command.token.give",
                    "as Alice /token give Alice 10", "as Alice /token take Alice 1", "as Alice /token set Alice 1",
                    "as Alice /token reset Alice", "as Alice /token rollback 1", "as Alice /token purge 1", "/balance Alice");
            final String out = expect(server, "[Alice] CyberTokens > Added $10 to Alice. New balance: $110",
                    "[CONSOLE] CyberTokens > Alice's balance: $110");
            assertEquals(6, count(out, "[Alice] CyberTokens > You don't have permission to use this command!"), out);
        }
    }

    @Test
    void amountsAreCheckedAgainstTheMaximumAndPreventNegative() throws Exception {
        final File dir = folder.toFile();
        // The maximum balance is 150 and Bob starts at 100.
        try (TestServer server = new TestServer(dir, "config.currency.economy.max-balance", "150")) {
            // -3, "1,5" and -1 are rejected as amounts. give 51 would make 151 and take 101 would
            // make -1, so both fail. set 0 then makes room for give 150.
            server.run("join Bob", "/token give Bob -3", "/token give Bob 1,5", "/token set Bob -1", "/token give Bob 51",
                    "/token set Bob 151", "/token take Bob 101", "/token set Bob 0", "/token give Bob 150");
            final String out = expect(server, "Invalid amount: -3", "Invalid amount: 1,5", "Invalid amount: -1",
                    "Set Bob balance to $0", "Added $150 to Bob. New balance: $150");
            // give 51 and set 151 pass the maximum, take 101 goes below zero.
            assertEquals(3, count(out, "Could not complete this action."), out);
        }
        // The folder's config.yml still caps balances at 150. Bob was stored at 150, and without
        // prevent-negative, taking 200 leaves -50.
        try (TestServer server = new TestServer(dir, "config.currency.economy.prevent-negative", false)) {
            server.run("/token take Bob 200").await("Removed $200 from Bob. New balance: $-50");
        }
    }

    @Test
    void rollbackUndoesADepositAWithdrawalAndASetOnce() throws Exception {
        final File dir = folder.toFile();
        try (TestServer server = new TestServer(dir)) {
            // Transaction 1 gives 10 (110), transaction 2 takes 30 (80), and transaction 3 sets
            // 500.
            server.run("join Bob", "/token give Bob 10", "/token take Bob 30", "/token set Bob 500");
        }
        // Restarted: the history is stored, as it is once the player is saved.
        try (TestServer server = new TestServer(dir)) {
            // Each rollback restores the balance before its transaction, newest first: 80, then
            // 110, then 100.
            server.run("/token rollback 3", "/balance Bob").await("Bob's balance: $80");
            server.run("/token rollback 2", "/balance Bob").await("Bob's balance: $110");
            server.run("/token rollback 1", "/balance Bob").await("Bob's balance: $100");
            // A rollback that was already done and an id that does not exist are both refused
            // without changing the balance.
            server.run("/token rollback 1", "/token rollback 99", "/token log 1 Bob");
            expect(server, "Transaction 1 has already been rolled back.", "Transaction not found: 99",
                    "deposit | $10 | $110 | Token give by Console Admin (rolled back)");
        }
    }

    @Test
    void purgeDeletesOnlyTransactionsOlderThanTheDays() throws Exception {
        final File dir = folder.toFile();
        final ClassLoader plugin;
        try (TestServer server = new TestServer(dir)) {
            server.run("join Bob", "/token give Bob 10", "/token take Bob 30");
            // The class loader is kept after the host stops so that the plug-in's SQLite driver
            // can still be loaded from it.
            plugin = Bukkit.getPluginManager().getPlugin("CyberTokens").getClass().getClassLoader();
        }
        // Transaction 1 is made ten days old, through the plug-in's own SQLite driver.
        final Driver driver = (Driver) plugin.loadClass("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
        try (Connection connection = driver.connect("jdbc:sqlite:" + new File(dir, "plugins/CyberTokens/database.db"), new Properties());
             Statement statement = connection.createStatement()) {
            // 864000000 ms is 10 days of 86400000 ms, which puts transaction 1 past the 5-day
            // cutoff below.
            statement.executeUpdate("UPDATE tokens_transactions SET created_at = created_at - 864000000 WHERE tx_id = 1");
        }
        try (TestServer server = new TestServer(dir)) {
            // Zero days is rejected. Five days purges only transaction 1, so the log keeps #2 and
            // loses #1.
            server.run("/token purge 0", "/token purge 5", "/token log 1 Bob");
            final String out = expect(server, "Invalid number: 0", "Purged 1 transactions older than 5 days.", "#2 ");
            assertFalse(out.contains("#1 "), out);
        }
    }
}
