/*
 * Starts the console host with the plug-in in a fresh temporary folder and checks the startup log
 * and two commands. After the host stops, it checks the data files and the SQLite tables on disk,
 * then starts a second host in the same folder and reads the balance back. Leaving each try block
 * closes its host, which stops it, and the stop is what stores the user before the second start.
 */
package com.obrarix.ctk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @TempDir
    Path folder;

    @Test
    void startMakesTheDataFilesAndTablesAndStopSavesTheUser() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            assertTrue(server.output().contains("Loaded 3 files in"), server.output());
            assertTrue(server.output().contains("Enabled CyberTokens in"), server.output());
            // A player who has just joined has a balance of $100.
            server.run("join Alice", "as Alice /balance").await("[Alice] CyberTokens > Your balance: $100");
            // 100 + 5 gives the $105 that the next start must read back.
            server.run("/token give Alice 5").await("New balance: $105");
        }
        final File data = new File(folder.toFile(), "plugins/CyberTokens");
        for (String file : new String[]{"config.yml", "lang.yml", "events.yml"}) {
            assertTrue(new File(data, file).isFile(), file);
        }
        // SQLite keeps each table's CREATE statement as text in the file.
        final String database = new String(Files.readAllBytes(new File(data, "database.db").toPath()), StandardCharsets.ISO_8859_1);
        // The trailing " (" keeps "tokens" from matching inside "tokens_transactions".
        for (String table : new String[]{"tokens (", "tokens_transactions (", "tokens_rollbacks ("}) {
            assertTrue(database.contains("CREATE TABLE " + table), table);
        }
        // The user saved at stop is there at the next start.
        try (TestServer server = new TestServer(folder.toFile())) {
            server.run("join Alice", "as Alice /balance").await("[Alice] CyberTokens > Your balance: $105");
        }
    }
}
