/*
 * Plugin entry point that assembles the token economy in a fixed order during onEnable. On servers
 * before 1.16 it first loads the JDBC drivers and pool at runtime. It then builds the core with
 * its boot banner, the YAML files and event engine, the database and user manager, and the economy
 * provider; it disables itself if no enabled provider results. After that come the currency, the
 * join/quit listener, commands and the PlaceholderAPI hook. onDisable tears these down with null
 * checks, so a partial enable can still shut down. reload re-reads files and pushes changes into
 * the currency, commands and hook.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.command.CommandRegistrar;
import com.obrarix.ctk.currency.Currency;
import com.obrarix.ctk.user.Database;
import com.obrarix.ctk.user.UserManager;
import com.obrarix.cybercore.CoreSettings;
import com.obrarix.cybercore.CyberCore;
import com.obrarix.cybercore.TextLibrary;
import com.obrarix.libs.cev.EventEngine;
import com.obrarix.libs.file.ConfigurableFile;
import com.obrarix.libs.scheduler.GlobalScheduler;
import com.obrarix.libs.takion.logger.LogLevel;
import com.obrarix.libs.takion.logger.TakionLogger;
import com.obrarix.libs.vault.chat.ChatProvider;
import com.obrarix.libs.vault.economy.EconomyProvider;
import com.obrarix.libs.vnc.VNC;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CyberTokens extends JavaPlugin {

    /**
     * Static handle set early in onEnable and cleared at the end of onDisable.
     */
    @Getter
    private static CyberTokens instance;

    @Getter
    GlobalScheduler scheduler;

    @Getter
    CyberCore core;

    @Getter
    TextLibrary library;
    TakionLogger logger;

    @Getter EconomyProvider economy;
    @Getter ChatProvider chat;

    ConfigurableFile config;
    @Getter ConfigurableFile events;
    @Getter EventEngine eventEngine;
    /**
     * Replaced as a whole on each config load; volatile so threads reading it see the latest
     * instance, and DEFAULT stands in until config.yml is read.
     */
    @Getter volatile CurrencyBootstrap currencyBootstrap = CurrencyBootstrap.DEFAULT;

    BaseCurrency currency;
    @Getter Lang lang;
    @Getter Database database;
    UserManagerImpl userManager;
    @Getter CommandRegistrar commandRegistrar;
    PAPIExpansion expansion;

    @Override
    @SneakyThrows
    public void onEnable() {
        // Sets the system property bStats reads to skip its package relocation check.
        System.setProperty("bstats.relocatecheck", "false");

        // Runtime library loading applies only to servers older than 1.16. It happens before any
        // database class is touched.
        if (VNC.isBefore("1.16")) {
            final DependencyLoader loader = DependencyLoader.BUKKIT_LOADER;

            loader.load("org.slf4j", "slf4j-api", "1.7.36", true);
            loader.load("com.zaxxer", "HikariCP", "4.0.3", true);
            loader.load("com.mysql", "mysql-connector-j", "8.0.33", true);
            loader.load("org.xerial", "sqlite-jdbc", "3.51.1.0", true);
            loader.load("org.postgresql", "postgresql", "42.7.8", true);
            loader.load("org.mariadb.jdbc", "mariadb-java-client", "3.5.1", true);
        }

        instance = this;

        scheduler = GlobalScheduler.getScheduler(this);
        // The core must exist before its settings are configured and before loadStart prints the
        // boot output.
        library = (core = new CyberCore(this)).getLibrary();

        final CoreSettings settings = core.getSettings();
        settings.setBootColor('e');
        settings.setBootLogo(
                "&e\u256d\u2501\u2501\u2501\u256e&7\u2571\u2571\u2571&e\u256d\u256e&7\u2571\u2571\u2571\u2571\u2571&e\u256d\u2501\u2501\u2501\u2501\u256e&7\u2571&e\u256d\u256e",
                "&e\u2503\u256d\u2501\u256e\u2503&7\u2571\u2571\u2571&e\u2503\u2503&7\u2571\u2571\u2571\u2571\u2571&e\u2503\u256d\u256e\u256d\u256e\u2503&7\u2571&e\u2503\u2503",
                "&e\u2503\u2503&7\u2571&e\u2570\u254b\u256e&7\u2571&e\u256d\u252b\u2570\u2501\u2533\u2501\u2501\u2533\u253b\u252b\u2503\u2503\u2523\u253b\u2501\u252b\u2503\u256d\u2533\u2501\u2501\u2533\u2501\u256e\u256d\u2501\u2501\u256e",
                "&e\u2503\u2503&7\u2571&e\u256d\u252b\u2503&7\u2571&e\u2503\u2503\u256d\u256e\u2503\u2503\u2501\u252b\u256d\u256f\u2503\u2503\u2503\u256d\u256e\u2503\u2570\u256f\u252b\u2503\u2501\u252b\u256d\u256e\u252b\u2501\u2501\u252b",
                "&e\u2503\u2570\u2501\u256f\u2503\u2570\u2501\u256f\u2503\u2570\u256f\u2503\u2503\u2501\u252b\u2503&7\u2571&e\u2503\u2503\u2503\u2570\u256f\u2503\u256d\u256e\u252b\u2503\u2501\u252b\u2503\u2503\u2523\u2501\u2501\u2503",
                "&e\u2570\u2501\u2501\u2501\u253b\u2501\u256e\u256d\u253b\u2501\u2501\u253b\u2501\u2501\u253b\u256f&7\u2571&e\u2570\u256f\u2570\u2501\u2501\u253b\u256f\u2570\u253b\u2501\u2501\u253b\u256f\u2570\u253b\u2501\u2501\u256f",
                "&7\u2571\u2571\u2571\u2571&e\u256d\u2501\u256f\u2503  &7Authors:&f Jane Doe & John Roe",
                "&7\u2571\u2571\u2571\u2571&e\u2570\u2501\u2501\u256f  &7Version:&f " + this.getDescription().getVersion()
        );

        core.loadStart(false);

        logger = library.getLogger();
        chat = ChatProvider.detect();

        long startTime = System.currentTimeMillis();
        int yamlFiles = 0;

        logger.log(section("Loading YAML files..."));

        config = new ConfigurableFile(this, "config");
        config.saveDefaults();
        ++yamlFiles;
        logger.log(fileLoaded("config.yml"));
        // Bootstrap settings are derived from config.yml immediately, before the other files load.
        currencyBootstrap = CurrencyBootstrap.load(config);
        events = new ConfigurableFile(this, "events");
        events.saveDefaults();
        ++yamlFiles;
        logger.log(fileLoaded("events.yml"));
        lang = new Lang(this);
        ++yamlFiles;
        logger.log(fileLoaded("lang.yml"));
        // Started before the currency is built, because event sources look up parsers through
        // getEventEngine().criteria() while loading.
        eventEngine = new EventEngine(this);
        eventEngine.start();

        logger.log(text("Loaded ") + stat(yamlFiles) + text(" files in ") + time(elapsed(startTime)) + text("."), " ");

        long configValuesStart = System.currentTimeMillis();
        logger.log(section("Loading config.yml values..."));

        // The database connects before UserManagerImpl is created with it.
        database = new DatabaseImpl(this);
        logger.log(loaded("database settings"));
        database.connect(false);

        userManager = new UserManagerImpl(this, database);
        logger.log(loaded("user settings"));

        // On failure the plugin disables itself and returns early. Currency, listeners and
        // commands then stay null, and onDisable's null checks rely on that.
        if (!loadEconomyProvider()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        currency = new BaseCurrency(this);
        logger.log(loaded("currency settings"));
        // Auto-save starts only after the currency exists.
        userManager.getAutoSave().start();

        allowOfflineCommandTargets();
        allowOfflineCompletions();
        logger.log(loaded("command settings"), text("Loaded ") + stat(countConfigValues()) + text(" config values in ") + time(elapsed(configValuesStart)) + text("."), " ");

        logger.log(section("Loading lang.yml values..."), text("Loaded ") + stat(lang.getLoadedValueCount()) + text(" lang values in ") + time(lang.getLastReloadDurationMs()) + text("."), " ");

        // MONITOR priority makes these handlers run after other plugins' handlers for the same
        // event.
        getServer().getPluginManager().registerEvents(new Listener() {

            @EventHandler(priority = EventPriority.MONITOR)
            void onPlayerJoin(@NotNull PlayerJoinEvent event) {
                userManager.onJoin(event.getPlayer());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            void onPlayerQuit(@NotNull PlayerQuitEvent event) {
                userManager.onQuit(event.getPlayer());
                // Drops per-player event state held by the currency once the player leaves.
                currency.clearEventState(event.getPlayer().getUniqueId());
            }
        }, this);

        // Users are loaded after the join listener is registered.
        userManager.loadAll(UserManager.Mode.ALL);

        // Command registration failure is logged with a version-dependent message and does not
        // stop startup; 1.13 is the cutoff for the legacy wording.
        final boolean legacyRuntime = VNC.isBefore("1.13");
        try {
            commandRegistrar = new CommandRegistrar(this);
            commandRegistrar.registerAll();
        } catch (Throwable t) {
            getLogger().warning(legacyRuntime
                    ? "Skipping runtime command registration on this legacy server version."
                    : "Could not register runtime commands on this server version.");
            t.printStackTrace(System.err);
        }

        long hooksStart = System.currentTimeMillis();
        logger.log(section("Loading plugin hooks..."));
        int hooks = 0;
        // PlaceholderAPI is the only hook counted.
        if (registerPlaceholderExpansion()) {
            hooks++;
            logger.log(text("Hooked ") + stat("PlaceholderAPI") + text("."));
        }

        logger.log(text("Loaded ") + stat(hooks) + text(" plugin hooks in ") + time(elapsed(hooksStart)) + text("."), "");
        core.loadFinish();
    }

    /**
     * Shutdown order matters. Commands are unregistered and the currency shut down first.
     * Auto-save is then stopped before the final saveAll so the two cannot overlap, and the
     * database disconnects only after that save.
     */
    @Override
    public void onDisable() {
        if (commandRegistrar != null) {
            commandRegistrar.unregisterAll();
        }

        if (currency != null) {
            currency.shutdown();
        }

        if (userManager != null) {
            userManager.getAutoSave().stop();
            userManager.saveAll(UserManager.Mode.ALL, true);
        }
        if (database != null) {
            database.disconnect(false);
        }
        // Hook, economy and event-engine teardown swallow any Throwable, and each field is nulled.
        if (expansion != null) {
            try {
                expansion.unregister();
            } catch (Throwable ignored) {
            }
            expansion = null;
        }
        if (economy != null) {
            try {
                EconomyProvider.unregister(economy);
            } catch (Throwable ignored) {
            }
            economy = null;
        }
        if (eventEngine != null) {
            try {
                eventEngine.close();
            } catch (Throwable ignored) {
            }
            eventEngine = null;
        }
        instance = null;
    }

    public @NotNull Currency getCurrency() {
        return currency;
    }

    public @NotNull UserManager getUserManager() {
        return userManager;
    }

    /**
     * Defaults to true when the key is absent, as does the completion toggle below.
     */
    public boolean allowOfflineCommandTargets() {
        return config.get("config.commands.offline-players.as-targets", true);
    }

    public boolean allowOfflineCompletions() {
        return config.get("config.commands.offline-players.completion", true);
    }

    public boolean isBalanceCommandEnabled() {
        return config.get("config.commands.balance.enabled", true);
    }

    public boolean requireBalanceCommandPermission() {
        return config.get("config.commands.balance.require-permission", false);
    }

    public boolean isBaltopCommandEnabled() {
        return config.get("config.commands.baltop.enabled", true);
    }

    public boolean requireBaltopCommandPermission() {
        return config.get("config.commands.baltop.require-permission", false);
    }

    public boolean isTransactionLogCommandEnabled() {
        return config.get("config.commands.transaction-log.enabled", true);
    }

    public boolean requireTransactionLogCommandPermission() {
        return config.get("config.commands.transaction-log.require-permission", false);
    }

    /**
     * Synchronized so concurrent reloads cannot interleave. Files are re-read before the
     * bootstrap, lang, currency and commands consume them. The PlaceholderAPI hook is retried if
     * it was not registered before.
     */
    public synchronized void reload() {
        config.reload();
        events.reload();
        currencyBootstrap = CurrencyBootstrap.load(config);
        lang.reload();
        if (currency != null) {
            currency.reload();
        }
        if (commandRegistrar != null) {
            commandRegistrar.reload();
        }
        if (expansion == null) {
            registerPlaceholderExpansion();
        }
    }

    /**
     * Returns true immediately if already registered. It returns false when PlaceholderAPI is not
     * enabled, when register() refuses, or when construction throws; both failure paths log a
     * warning.
     */
    private boolean registerPlaceholderExpansion() {
        if (expansion != null) return true;
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;

        try {
            final PAPIExpansion created = new PAPIExpansion(this);
            if (created.register()) {
                expansion = created;
                return true;
            }
            logger.log(LogLevel.WARN, "Could not register PlaceholderAPI expansion.");
        } catch (Throwable t) {
            logger.log(LogLevel.WARN, "Could not register PlaceholderAPI expansion");
            t.printStackTrace(System.err);
        }
        return false;
    }

    /**
     * Registers this plugin's BaseProvider as the Vault bridge, where a failed registration only
     * warns. The field is then replaced by whatever EconomyProvider.detect returns for it, and
     * startup continues only if that provider reports enabled.
     */
    private boolean loadEconomyProvider() {
        economy = new BaseProvider(this);
        if (!EconomyProvider.register(this, economy)) {
            logger.log(LogLevel.WARN, "Could not register Vault bridge. Vault or VaultUnlocked services may be unavailable.");
        }

        economy = EconomyProvider.detect(economy);
        if (economy.isEnabled()) {
            return true;
        }
        logger.log(LogLevel.WARN, "Economy provider is not enabled, disabling...");
        return false;
    }

    /**
     * Counts leaf keys under the config and users sections only, for the startup log.
     */
    private int countConfigValues() {
        return countLeafValues(config.getSection("config")) + countLeafValues(config.getSection("users"));
    }

    /**
     * Recurses into subsections and counts only non-section keys. Example: a: {b: 1, c: {d: 2}}
     * counts 2.
     */
    private int countLeafValues(@Nullable ConfigurationSection section) {
        if (section == null) return 0;

        int count = 0;
        for (final String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                count += countLeafValues(section.getConfigurationSection(key));
            } else {
                ++count;
            }
        }
        return count;
    }

    /**
     * Clamped at zero in case the wall clock moves backwards between the two reads.
     */
    private static long elapsed(long startTime) {
        return Math.max(0L, System.currentTimeMillis() - startTime);
    }

    /**
     * These helpers prefix log text with & color codes: e for highlighted parts, f for plain text.
     */
    private static @NotNull String section(@NotNull String text) {
        return "&e" + text;
    }

    private static @NotNull String loaded(@NotNull String text) {
        return "&fLoaded data for &e" + text + "&f.";
    }

    private static @NotNull String fileLoaded(@NotNull String text) {
        return "&fLoaded file &e" + text + "&f.";
    }

    private static @NotNull String text(@NotNull Object text) {
        return "&f" + text;
    }

    private static @NotNull String stat(@NotNull Object value) {
        return "&e" + value;
    }

    /**
     * Negative durations print as 0ms.
     */
    private static @NotNull String time(long amount) {
        return "&e" + Math.max(0L, amount) + "ms";
    }
}
