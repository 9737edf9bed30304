/*
 * Drives the plug-in's general commands on a scripted TestServer and waits for their chat output.
 * Some tests restart a server on the same temporary folder to see what was stored. awaitStored
 * reads a user's stored balance, and sqlite opens the database directly so a test can break and
 * repair a table mid-run. edit rewrites the plug-in's YAML files under the server folder before a
 * reload. Constructor arguments after the folder are config key and value overrides.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Join, quit and autosave, /token reload, log, baltop and about, tab completion, and the overflow
 * form of amounts, through the host.
 */
class CommandsTest {

    @TempDir
    Path folder;

    @Test
    void joinCreatesQuitSavesStoredUsersLoadAtStartAndAutosaveRuns() throws Exception {
        // With autosave off, only the quit can have written the stored 255, which is 250 + 5.
        try (TestServer server = new TestServer(folder.toFile(), "config.currency.economy.starting-balance", 250.0,
                "users.autosave.enabled", false)) {
            server.run("join Alice", "as Alice /balance").await("[Alice] CyberTokens > Your balance: $250");
            server.run("/token give Alice 5", "quit Alice");
            server.awaitStored("Alice", "255");
        }
        // The second server opens the same folder with autosave every second, so what the first
        // server stored is read back here.
        try (TestServer server = new TestServer(folder.toFile(), "users.autosave.enabled", true,
                "users.autosave.interval-seconds", 1)) {
            // Half a second leaves startup time to load the stored users before the lookup.
            Thread.sleep(500);
            // Only users in the cache are command targets, so Alice was loaded at start.
            server.run("/balance Alice").await("Alice's balance: $255");
            // Autosave writes her balance while she is still online.
            server.run("join Alice", "/token give Alice 5");
            server.awaitStored("Alice", "260");
            // A cycle whose save fails keeps her balance for the next one.
            try (Connection connection = server.sqlite()) {
                // Renaming the transactions table makes the next write to it fail, as the awaited
                // error shows.
                connection.createStatement().execute("ALTER TABLE tokens_transactions RENAME TO tokens_moved");
            }
            server.run("/token give Alice 5").await("Could not load user");
            try (Connection connection = server.sqlite()) {
                // Once the name is restored, the next cycle stores 265, which is 260 plus the 5
                // given while the table was missing.
                connection.createStatement().execute("ALTER TABLE tokens_moved RENAME TO tokens_transactions");
            }
            server.awaitStored("Alice", "265");
        }
    }

    @Test
    void reloadTakesUpConfigLangAndEvents() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Before the reload, breaking stone leaves Alice at the starting 100.
            server.run("join Alice", "break Alice STONE", "as Alice /balance").await("Your balance: $100");
            // The files are written while the server runs; only the reload makes the plug-in take
            // them up.
            edit("config.yml", "config.currency.symbol", "T");
            edit("lang.yml", "lang.commands.money.self", List.of("{p} &eYou hold: &f{balance}"));
            edit("events.yml", "events.mining.enabled", true, "events.mining.events", List.of("BREAK_BLOCK:STONE"),
                    "events.mining.amount", "5,5");
            server.run("/token reload").await("CyberTokens configuration reloaded.");
            // The new symbol, the new language line and the mining rule all apply: 100 + 5 = 105
            // shown as T105.
            server.run("break Alice STONE", "as Alice /balance").await("[Alice] CyberTokens > You hold: T105");
        }
    }

    @Test
    void logTakesPageAndPlayerInEitherOrder() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Eleven gives make two pages, and only the oldest one carries the reason "first".
            server.run("join Alice", "join Bob", "/token give Alice 1 first");
            for (int i = 2; i <= 11; i++) server.run("/token give Alice 1");
            server.run("as Alice /token log").await("Transaction Log: Alice (Page 1/2)");
            // since returns the output of the page-1 run, which must not hold the oldest entry.
            assertFalse(server.since().contains("| first"), "page 1 holds the newest ten");
            server.run("/token transactions Alice 2").await("#1 [");
            // The page and the player may come in either order, under the command's other names
            // too; the oldest entry took Alice from 100 to 101.
            server.run("/token money-log 2 Alice").await("deposit | $1 | $101 | first");
            // Only two pages exist, so page 3 is out of range. In "x y" neither word is a page.
            server.run("/token log Alice 3").await("Invalid page: 3");
            server.run("/token log x y").await("Invalid page: x");
            // The console has no log of its own, so without a player it gets the usage.
            server.run("/token log").await("Usage: /token log [page] [player]");
            server.run("as Bob /token balance-log Alice").await("You don't have permission to view other logs.");
        }
    }

    @Test
    void baltopRanksBalancesByPage() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            server.run("join Alice", "join Bob", "/token give Bob 50");
            // Bob at 100 + 50 = 150 ranks above Alice at 100, and both fit on one page.
            final String out = server.run("as Alice /token top").await("#2 Alice - $100");
            assertTrue(out.contains("Top Balances (Page 1/1)") && out.contains("#1 Bob - $150"), out);
            // Page 2 is past the single page, and 0 is below the first page.
            server.run("/token bal-top 2").await("Invalid page: 2");
            server.run("/token baltop 0").await("Invalid page: 0");
        }
    }

    @Test
    void aboutAndNoArgumentsAndUnknownDatabaseTypeFallsBackToSqlite() throws Exception {
        // The unknown database type NOSUCH must still start the plug-in, on SQLite, as the about
        // output reports.
        try (TestServer server = new TestServer(folder.toFile(), "config.database.type", "NOSUCH")) {
            final String about = server.run("/token version").await("Database: true (type: SQLITE)");
            assertTrue(about.contains("CyberTokens v1.0.0.") && about.contains("Currency: Coins (symbol: $)"), about);
            // With no arguments the console gets the help list, while a player sees their own
            // balance.
            server.run("/token").await("> /token give <player> <amount> [reason] Add balance.");
            server.run("join Alice", "as Alice /token").await("[Alice] CyberTokens > Your balance: $100");
        }
    }

    @Test
    void tabCompletesEveryCommand() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            // Bob is an operator, so he is offered the admin subcommands that Alice's list lacks.
            server.run("join Alice", "join Bob", "op Bob", "/token give Alice 1", "/token give Bob 1");
            server.run("tab Bob /ba").await("[Bob] tab: [balance, bal]");
            server.run("tab Bob /balance ").await("[Bob] tab: [Alice, Bob]");
            server.run("tab Alice /pay ").await("[Alice] tab: [Alice, Bob]");
            server.run("tab Alice /token ").await("[Alice] tab: [about, info, balance, baltop, log]");
            server.run("tab Bob /token r").await("[Bob] tab: [reset, rollback, reload]");
            server.run("tab Bob /token give A").await("[Bob] tab: [Alice]");
            server.run("tab Bob /token rollback ").await("[Bob] tab: [2]");
            server.run("tab Bob /token log Alice ").await("[Bob] tab: [1]");
            server.run("tab Alice /token top ").await("[Alice] tab: [1]");
        }
    }

    @Test
    void setOfAFortyDigitAmountShowsTheOverflowForm() throws Exception {
        // The raised max-balance lets a 41-digit amount through, and POWER shows 10^40 in exponent
        // form.
        try (TestServer server = new TestServer(folder.toFile(), "config.currency.economy.max-balance", "1e50",
                "config.currency.format.overflow", "POWER")) {
            server.run("join Alice", "/token set Alice 1" + "0".repeat(40)).await("Set Alice balance to $1x10^40");
        }
    }

    /**
     * settings must alternate String keys and their values; a key that is not a String throws
     * ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException. The file is
     * loaded, changed and saved in place.
     */
    private void edit(String file, Object... settings) throws Exception {
        final File path = new File(folder.toFile(), "plugins/CyberTokens/" + file);
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(path);
        for (int i = 0; i < settings.length; i += 2) yaml.set((String) settings[i], settings[i + 1]);
        yaml.save(path);
    }
}
