package com.obrarix.ctk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import stubhost.HostServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The console host started in-process: a server in a folder, the plug-in from the class path, and
 * the host's input lines. Settings are config.yml paths and values written over the shipped file.
 */
final class TestServer implements AutoCloseable {

    final File folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HostServer server;
    private int mark;

    TestServer(File folder, Object... settings) throws IOException {
        this.folder = folder;
        final File config = new File(folder, "plugins/CyberTokens/config.yml");
        final YamlConfiguration yaml = config.exists() ? YamlConfiguration.loadConfiguration(config)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                TestServer.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        // A server's working folder is its own: the SQLite file goes in this one.
        yaml.set("config.database.sqlite.file", new File(folder, "plugins/CyberTokens/database.db").getPath());
        for (int i = 0; i < settings.length; i += 2) yaml.set((String) settings[i], settings[i + 1]);
        yaml.save(config);
        server = new HostServer(folder, null, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Marks the output so that {@link #await} reads only what follows, then runs each line. */
    TestServer run(String... lines) {
        mark = output().length();
        for (String line : lines) server.run(line);
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the host printed since the last run, once it holds the text (within ten seconds). */
    String await(String text) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!since().contains(text)) {
            if (System.currentTimeMillis() > end) fail("No \"" + text + "\" after the last run in:\n" + output());
            sleep(20);
        }
        return since();
    }

    /**
     * Runs the line again until its answer holds the text: what pays or loads on a later tick, or
     * off the main thread, is read this way.
     */
    String ask(String line, String text) {
        for (int i = 0; i < 40; i++) {
            if (run(line).since().contains(text)) return since();
            sleep(250);
        }
        return run(line).await(text);
    }

    /** A connection to the SQLite file; the driver is one of the plug-in's libraries, in its class loader only. */
    Connection sqlite() throws Exception {
        final Driver driver = (Driver) Class.forName("org.sqlite.JDBC", true,
                Bukkit.getPluginManager().getPlugin("CyberTokens").getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        return driver.connect("jdbc:sqlite:" + new File(folder, "plugins/CyberTokens/database.db"), new Properties());
    }

    /** Waits up to five seconds for the stored balance of the named user. */
    void awaitStored(String name, String balance) throws Exception {
        String stored = null;
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; sleep(100)) {
            try (Connection connection = sqlite();
                 ResultSet row = connection.createStatement().executeQuery("SELECT balance FROM tokens WHERE name = '" + name + "'")) {
                stored = row.next() ? row.getString(1) : null;
            }
            if (stored != null && new BigDecimal(stored).compareTo(new BigDecimal(balance)) == 0) return;
        }
        fail(name + " stored " + stored + ", not " + balance);
    }

    String since() {
        return output().substring(mark);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
    }
}
