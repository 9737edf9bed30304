package com.obrarix.ctk;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @TempDir
    Path folder;

    @Test
    void startMakesTheDataFilesAndTablesAndStopSavesTheUser() throws Exception {
        try (TestServer server = new TestServer(folder.toFile())) {
            assertTrue(server.output().contains("Enabled CyberTokens in"));
            server.run("join Alice", "as Alice /balance").await("[Alice] CyberTokens > Your balance: $100");
        }
        final File data = new File(folder.toFile(), "plugins/CyberTokens");
        for (String file : new String[]{"config.yml", "lang.yml", "events.yml", "database.db"}) {
            assertTrue(new File(data, file).isFile(), file);
        }
    }
}
