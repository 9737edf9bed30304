/*
 * Runs the same balance, log and rollback history on SQLite, MySQL, MariaDB and PostgreSQL, each
 * across three host starts in one folder. It also covers a user removed and added back through the
 * plug-in's own classes, rows whose ids were rewritten, a database that refuses connections, and
 * library loading on an older host version. Only the first host of a run passes settings. Later
 * hosts reload the config.yml already in the folder, so they keep the same database and table.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Storage on each database type (MariaDB and PostgreSQL on 127.0.0.1, as .ci/run starts them). */
class StorageTest {

    @TempDir
    Path folder;

    /**
     * Returns config path and value pairs in turn, as TestServer writes them. For example, MARIADB
     * gives the table "ctk_mariadb_" followed by the current milliseconds.
     */
    private Object[] database(String type, int port, String user) {
        // A table of its own per run, so data from an earlier run is never read back.
        return new Object[]{"config.database.type", type, "config.database.host", "127.0.0.1",
                "config.database.port", port, "config.database.database", "test", "config.database.username", user,
                "config.database.ssl", false, "config.database.table", "ctk_" + type.toLowerCase() + "_" + System.currentTimeMillis()};
    }

    @ParameterizedTest
    @CsvSource({"SQLITE,0,root", "MYSQL,3306,root", "MARIADB,3306,root", "POSTGRESQL,5432,postgres"})
    void balancesLogAndRollbackSurviveRestarts(String type, int port, String user) throws Exception {
        // Alice starts at 100, and the give makes her 150 as transaction 1. The pay moves 20,
        // which leaves Alice at 130 and Bob at 120, and Bob's deposit is transaction 2. Setting
        // Bob to 300 is transaction 3, which the next start rolls back.
        try (TestServer server = new TestServer(folder.toFile(), database(type, port, user))) {
            server.run("join Alice", "join Bob", "perm Alice cybertokens.command.pay", "/token give Alice 50 bonus",
                    "as Alice /pay Bob 20", "/token set Bob 300").await("Set Bob balance to $300");
        }
        // History reaches the database when the users are saved, at the latest on stop.
        try (TestServer server = new TestServer(folder.toFile())) {
            // The rollback is asked again until it answers, because the history may be loaded
            // later. It returns Bob to 120, his balance before the set.
            server.ask("/token rollback 3", "Rolled back transaction 3 for Bob.");
        }
        try (TestServer server = new TestServer(folder.toFile())) {
            final String bob = server.ask("/token log Bob", "Transaction Log: Bob");
            // The rollback is logged as a set of its own, and the set it undid is marked as rolled
            // back.
            assertTrue(bob.contains("set | $120 | $120 | Rollback of #3 by Console Admin"), bob);
            assertTrue(bob.contains("set | $300 | $300 | Token set by Console Admin (rolled back)"), bob);
            assertTrue(bob.contains("#2 [") && bob.contains("deposit | $20 | $120 | From Alice"), bob);
            final String alice = server.ask("/token log Alice", "Transaction Log: Alice");
            assertTrue(alice.contains("#1 [") && alice.contains("deposit | $50 | $150 | bonus"), alice);
            // Bob is read after joining, which shows that the rolled-back 120 was stored. Baltop
            // lists Alice at 130 above Bob at 120.
            final String top = server.run("/token baltop", "join Bob", "as Bob /balance").await("[Bob] CyberTokens > Your balance: $120");
            assertTrue(top.contains("#1 Alice - $130") && top.contains("#2 Bob - $120"), top);
        }
    }

    @Test
    void aUserAddedBackKeepsHisHistoryAndLegacyIdsCountOnFromTheHighest() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Another plug-in takes Alice out of the database, then adds her back as the cache holds her.
            final Object plugin = Bukkit.getPluginManager().getPlugin("CyberTokens");
            // Plug-in classes are only visible through the plug-in's class loader, so every call
            // below goes through reflection.
            final ClassLoader loader = plugin.getClass().getClassLoader();
            final Class<?> database = loader.loadClass("com.obrarix.ctk.user.Database");
            final Object stored = plugin.getClass().getMethod("getDatabase").invoke(plugin);
            // Asking Alice's balance first makes sure she is cached before she is taken out of the
            // database.
            server.run("join Alice").ask("as Alice /balance", "$100");
            final UUID uuid = Bukkit.getPlayer("Alice").getUniqueId();
            final Object alice = loader.loadClass("com.obrarix.ctk.user.UserManager").getMethod("get", UUID.class, boolean.class)
                    .invoke(plugin.getClass().getMethod("getUserManager").invoke(plugin), uuid, true);
            database.getMethod("remove", UUID.class).invoke(stored, uuid);
            // Once the row is gone, the give reports $50 rather than 150 on top of the cached 100.
            server.run("/token give Alice 50 bonus").await("New balance: $50");
            // The user object fetched before the removal is added back.
            database.getMethod("add", loader.loadClass("com.obrarix.ctk.user.CTKUser"), boolean.class).invoke(stored, alice, false);
        }
        try (TestServer server = new TestServer(folder.toFile())) {
            final String log = server.ask("/token log Alice", "Transaction Log: Alice");
            // After the restart the log still shows the bonus deposit as transaction 1, so the
            // history survived the removal.
            assertTrue(log.contains("#1 [") && log.contains("deposit | $50 | $50 | bonus"), log);
            // 50 + 2 + 3 = 55. Quitting saves Alice, and awaitStored polls the SQLite row until
            // the save has landed.
            server.run("join Alice", "/token give Alice 2", "/token give Alice 3", "quit Alice").awaitStored("Alice", "55");
            // Rows as an older version left them: ids 5, 0 and 6 in row order.
            try (Connection connection = server.sqlite()) {
                // Row 1 becomes 5, row 2 (the give of 2) becomes 0, and row 3 becomes 6.
                connection.createStatement().executeUpdate("UPDATE tokens_transactions SET tx_id = CASE tx_id WHEN 1 THEN 5 WHEN 2 THEN 0 ELSE 6 END");
            }
        }
        try (TestServer server = new TestServer(folder.toFile())) {
            // Three rows split on "> #" into four pieces. The zero row is renumbered to 7, which
            // is the highest id 6 plus 1.
            final String log = server.ask("/token log Alice", "Transaction Log: Alice");
            // The zero row takes the next id above 6, and each row shows once.
            assertTrue(log.lines().anyMatch(line -> line.contains("#7 [") && line.contains("deposit | $2 | $52")) && log.split("> #").length == 4, log);
        }
    }

    @Test
    void anUnreachableServerIsLoggedAndThePlugInKeepsAnswering() throws Exception {
        // POSTGRES is the alias of POSTGRESQL: the same driver reports the refused connection.
        try (TestServer server = new TestServer(folder.toFile(), database("POSTGRES", 1, "postgres"))) {
            // Port 1 refuses the connection, so the connect error is logged at SEVERE.
            assertTrue(server.output().contains("[SEVERE] [CyberTokens] Could not connect to database"), server.output());
            assertTrue(server.output().contains("org.postgresql"), server.output());
            // The joining player's load finds no record, so an online user with no balance is cached.
            final String out = server.run("join Alice", "as Alice /balance", "/token baltop").await("No balances found for this page.");
            assertTrue(out.contains("[Alice] CyberTokens > Your balance: $0"), out);
        }
    }

    @Test
    void beforeOneSixteenTheLoaderFetchesTheJarsAndSqliteConnects() throws Exception {
        // setProperty returns the earlier value, and the finally block restores it so later tests
        // don't run as 1.12.2.
        final String version = System.setProperty("host.version", "1.12.2");
        try (TestServer server = new TestServer(folder.toFile())) {
            assertFalse(server.output().contains("Loaded library"), server.output());
            server.run("join Alice", "as Alice /balance").await("[Alice] CyberTokens > Your balance: $100");
        } finally {
            if (version == null) System.clearProperty("host.version");
            else System.setProperty("host.version", version);
        }
        // File.list gives no fixed order, so the names are sorted before they are compared with
        // the expected array.
        final String[] jars = new File(folder.toFile(), "plugins/CyberTokens/libs").list();
        Arrays.sort(jars);
        assertArrayEquals(new String[]{"HikariCP-4.0.3.jar", "mariadb-java-client-3.5.1.jar", "mysql-connector-j-8.0.33.jar",
                "postgresql-42.7.8.jar", "slf4j-api-1.7.36.jar", "sqlite-jdbc-3.51.1.0.jar"}, jars);
    }
}
