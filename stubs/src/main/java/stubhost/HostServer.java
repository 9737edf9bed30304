// Stand-in of a Bukkit server for this project's console host: it loads one plug-in the way a
// server does, runs a main thread that ticks 20 times a second, and takes the host's input lines.
package stubhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class HostServer implements Server {
    /** Settings: system properties, read when the server is made. */
    public static final String VERSION = "host.version", MAVEN_REPO = "host.maven-repo", VAULT = "host.vault", PAPI = "host.placeholderapi";

    final World world = () -> "world";
    private final File folder;
    private final String minecraftVersion = System.getProperty(VERSION, "1.20.4");
    private final Logger logger = Logger.getLogger("Server");
    private final PrintStream out;
    private final HostScheduler scheduler = new HostScheduler();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final HostConsole console = new HostConsole(this);
    private final Map<UUID, HostPlayer> online = new LinkedHashMap<>();
    private final YamlConfiguration played;
    private final BlockingQueue<Runnable> input = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private final HostActions actions = new HostActions(this);
    private volatile boolean running = true;
    /** Log records of the server and its plug-ins, printed with the host's other output. */
    private final Handler log = new Handler() {
        @Override
        public void publish(LogRecord record) {
            final StringWriter trace = new StringWriter();
            if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(trace));
            print("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage() + (record.getThrown() == null ? "" : "\n" + trace));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Starts the server in folder: its main thread, then the plug-ins, enabled on that thread. */
    public HostServer(File folder, File pluginJar, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.played = YamlConfiguration.loadConfiguration(new File(folder, "players.yml"));
        Bukkit.setServer(this);
        Logger.getLogger("").addHandler(log);
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        call(() -> {
            if (Boolean.parseBoolean(System.getProperty(VAULT, "true"))) enable(new HostPlugin("Vault"), "Vault");
            if (Boolean.parseBoolean(System.getProperty(PAPI, "true"))) enable(new HostPlugin("PlaceholderAPI"), "PlaceholderAPI");
            load(pluginJar);
        });
        settle();
        print("[Server] Done");
    }

    /** A plain enabled plug-in that stands for another one of the server's, such as Vault. */
    static final class HostPlugin extends JavaPlugin {
        HostPlugin(String name) {
            init(Bukkit.getServer(), new PluginDescriptionFile(name, "1.0", HostPlugin.class.getName()), null, null);
        }
    }

    private void enable(JavaPlugin plugin, String name) {
        pluginManager.addPlugin(plugin);
        print("[Server] Enabling " + name);
        pluginManager.enablePlugin(plugin);
    }

    /** Loads the plug-in from its jar, or from the class path when jar is null, with its libraries. */
    private void load(File jar) {
        try {
            final List<URL> urls = new ArrayList<>();
            final ClassLoader parent = HostServer.class.getClassLoader();
            // From the class path, the plug-in's classes are the folder or jar that holds its plugin.yml.
            final String classPathRoot = jar != null ? null : parent.getResource("plugin.yml").toString().replaceFirst("(!/)?plugin\\.yml$", "").replaceFirst("^jar:", "");
            urls.add(jar != null ? jar.toURI().toURL() : new URL(classPathRoot));
            final PluginDescriptionFile description;
            try (URLClassLoader probe = new URLClassLoader(urls.toArray(new URL[0]), null);
                 InputStream stream = probe.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(stream);
            }
            final File repository = new File(System.getProperty(MAVEN_REPO, System.getProperty("user.home") + "/.m2/repository"));
            // Servers before 1.16 don't read plugin.yml's libraries.
            final String[] version = minecraftVersion.split("\\.");
            final boolean libraries = Integer.parseInt(version[0]) > 1 || Integer.parseInt(version[1]) >= 16;
            for (String library : libraries ? description.getLibraries() : List.<String>of()) {
                final String[] gav = library.split(":");
                final File file = new File(repository, gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2] + "/" + gav[1] + "-" + gav[2] + ".jar");
                // Libraries are only looked up in the local Maven repository, and a missing one
                // fails the load; a server downloads plugin.yml's libraries from Maven Central.
                if (!file.isFile()) throw new IOException("Library " + library + " is not at " + file);
                urls.add(file.toURI().toURL());
                print("[Server] Loaded library " + file.getName());
            }
            // The plug-in's own classes and libraries come first, as in a server's plug-in class loader.
            final ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), parent) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        final Class<?> loaded = findLoadedClass(name);
                        if (loaded != null) return loaded;
                        try {
                            return findClass(name);
                        } catch (ClassNotFoundException e) {
                            return super.loadClass(name, resolve);
                        }
                    }
                }
            };
            final JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
            enable(plugin, description.getFullName());
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running || !input.isEmpty()) {
            try {
                final Runnable line = input.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line != null) line.run();
                if (System.nanoTime() >= next) {
                    scheduler.tick();
                    next += 50_000_000L;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs work on the main thread and waits for it. */
    void call(Runnable work) {
        final CompletableFuture<Void> done = new CompletableFuture<>();
        input.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.join();
    }

    /**
     * Runs one input line of the host on the main thread. A joining player's data loads in the
     * background, so the next line waits a moment, as a player can't act the instant they join.
     */
    public void run(String line) {
        print("> " + line);
        call(() -> actions.run(line.startsWith("tab ") ? line : line.trim()));
        if (line.startsWith("join ")) settle();
    }

    /** Gives the plug-ins' background loads a moment, as a server's first input comes later. */
    private static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the plug-ins on the main thread, then stops the server. */
    public void stop() {
        if (!running) return;
        call(() -> {
            final List<Plugin> plugins = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
            java.util.Collections.reverse(plugins);
            for (Plugin plugin : plugins) pluginManager.disablePlugin(plugin);
        });
        running = false;
        try {
            mainThread.join();
            scheduler.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        print("[Server] Stopped");
        Logger.getLogger("").removeHandler(log);
    }

    /** What each player, or CONSOLE, has received, colour codes stripped. */
    public List<String> messages(String name) {
        if (name.equalsIgnoreCase("console")) return console.messages;
        final Player player = getPlayerExact(name);
        return player == null ? List.of() : ((HostPlayer) player).messages;
    }

    synchronized void print(String line) {
        out.println(line);
    }

    HostPlayer join(String name) {
        final HostPlayer player = new HostPlayer(this, name, offlineId(name));
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        return player;
    }

    void quit(HostPlayer player) {
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
    }

    void markPlayed(OfflinePlayer player) {
        synchronized (played) {
            played.set(player.getUniqueId().toString(), player.getName());
            try {
                played.save(new File(folder, "players.yml"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    boolean hasPlayed(UUID id) {
        synchronized (played) {
            return played.contains(id.toString());
        }
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public SimpleCommandMap getCommandMap() { return commandMap; }

    CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? console : getPlayerExact(name);
    }

    /**
     * A fixed name here, whereas a server returns its own software's name.
     */
    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "StandIn (MC: " + minecraftVersion + ")"; }

    @Override
    public String getBukkitVersion() { return minecraftVersion + "-R0.1-SNAPSHOT"; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A copy taken at the call; a server gives a live view that can't be modified.
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        // Returns the first prefix match in join order; a server picks the matching player with
        // the shortest name.
        for (Player player : getOnlinePlayers()) if (player.getName().toLowerCase().startsWith(name.toLowerCase())) return player;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public OfflinePlayer getOfflinePlayer(String name) {
        final Player player = getPlayerExact(name);
        // Always the offline-mode UUID made from the name; a server in online mode looks up the
        // account's UUID instead.
        return player != null ? player : new HostOfflinePlayer(this, name, offlineId(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        final Player player = getPlayer(id);
        if (player != null) return player;
        synchronized (played) {
            return new HostOfflinePlayer(this, played.getString(id.toString()), id);
        }
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        final List<OfflinePlayer> players = new ArrayList<>();
        synchronized (played) {
            for (String key : played.getKeys(false)) players.add(getOfflinePlayer(UUID.fromString(key)));
        }
        return players.toArray(new OfflinePlayer[0]);
    }

    @Override
    public SimplePluginManager getPluginManager() { return pluginManager; }

    @Override
    public HostScheduler getScheduler() { return scheduler; }

    @Override
    public ServicesManager getServicesManager() { return servicesManager; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
}
