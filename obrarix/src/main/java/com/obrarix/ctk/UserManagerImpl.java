/*
 * Keeps an in-memory cache of users keyed by UUID, loads them from the Database asynchronously so
 * that concurrent reads of one UUID share a single request, and writes them back. A write can also
 * evict the user and the currency's cached data once it finishes. On lookups, joins, quits and
 * selections, cached entries are re-wrapped as OnlineUser or OfflineUser to match whether Bukkit
 * currently reports the player online. On the primary thread, get never waits on the database; it
 * queues a throttled background load and returns null. The inner AutoSave runs a repeating async
 * task that saves one mode's users and can then reload them.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.user.CTKUser;
import com.obrarix.ctk.user.Database;
import com.obrarix.ctk.user.UserManager;
import com.obrarix.libs.scheduler.GlobalTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UserManagerImpl implements UserManager {

    private final CyberTokens main;
    private final Database database;
    /**
     * The cache itself. Entries are swapped for new wrapper objects when online state changes;
     * only their name field is changed in place.
     */
    private final ConcurrentMap<UUID, BaseUser> users = new ConcurrentHashMap<>();
    /**
     * Holds one future per UUID while its database read is in flight; the entry is removed when
     * the read completes.
     */
    private final ConcurrentMap<UUID, CompletableFuture<BaseUser>> pendingLoads = new ConcurrentHashMap<>();
    /**
     * Holds the time in milliseconds of the last primary-thread load queued for each UUID; only
     * remove(uuid) deletes entries.
     */
    private final ConcurrentMap<UUID, Long> loadThrottle = new ConcurrentHashMap<>();

    private final long requestThrottleMs;
    private final AutoSave autoSave;

    UserManagerImpl(@NotNull CyberTokens main, @NotNull Database database) {
        this.main = main;
        this.database = database;

        final ConfigurationSection usersSection = main.config.getSection("users");
        // The configured value has a floor of 50 ms and defaults to 750 ms, so a configured 10
        // becomes 50.
        this.requestThrottleMs = usersSection != null ? Math.max(50L, usersSection.getLong("request-throttle-ms", 750L)) : 750L;
        // A missing users section leaves every autosave setting at its default.
        this.autoSave = new AutoSaveImpl(usersSection != null ? usersSection.getConfigurationSection("autosave") : null);
    }

    @Override
    public @NotNull Database getDatabase() {
        return database;
    }

    @Override
    public CTKUser get(UUID uuid, boolean onlyCache) {
        Objects.requireNonNull(uuid, "uuid");

        final BaseUser cached = users.get(uuid);
        if (cached != null) {
            // The cached wrapper may no longer match the player's online state, for example an
            // OfflineUser kept for a player who has since joined. For an online player,
            // toOnlineUser builds a new object each time, so the entry is replaced on every such
            // call.
            final BaseUser normalized = normalizeType(uuid, cached);
            if (normalized != cached) {
                users.put(uuid, normalized);
            }
            return normalized;
        }

        if (onlyCache) {
            return null;
        }

        // Never block the main thread: start a throttled background load instead.
        if (Bukkit.isPrimaryThread()) {
            if (canQueueLoad(uuid)) {
                // The queued load fills the cache, so a call made after the read finishes returns
                // the user; calls inside the throttle window just return null.
                load(uuid, true);
            }
            return null;
        }

        // Off the primary thread the call blocks until the shared read completes and returns null
        // if the read fails or finds no record.
        return loadSync(uuid);
    }

    @Override
    public @NotNull CompletableFuture<CTKUser> getAsync(UUID uuid, boolean onlyCache) {
        Objects.requireNonNull(uuid, "uuid");

        final BaseUser cached = users.get(uuid);
        if (cached != null) {
            final BaseUser normalized = normalizeType(uuid, cached);
            if (normalized != cached) {
                users.put(uuid, normalized);
            }
            return CompletableFuture.completedFuture(normalized);
        }
        if (onlyCache) {
            return CompletableFuture.completedFuture(null);
        }

        // thenApply only widens the element type to CTKUser; the future completes with null when
        // the database has no record.
        return queueLoad(uuid).thenApply(user -> user);
    }

    @Override
    public void load(UUID uuid, boolean asynchronous) {
        Objects.requireNonNull(uuid, "uuid");
        if (asynchronous) {
            queueLoad(uuid);
            return;
        }

        loadSync(uuid);
    }

    @Override
    public void load(OfflinePlayer offline, boolean asynchronous) {
        Objects.requireNonNull(offline, "offline");
        final UUID uuid = offline.getUniqueId();

        if (asynchronous) {
            // The name update runs after the read, and a null result leaves nothing to rename.
            queueLoad(uuid).thenAccept(loaded -> updateCachedName(loaded, offline.getName()));
            return;
        }

        final BaseUser user = loadSync(uuid);
        updateCachedName(user, offline.getName());
    }

    @Override
    public void load(Player player, boolean asynchronous) {
        Objects.requireNonNull(player, "player");
        final UUID uuid = player.getUniqueId();

        if (asynchronous) {
            queueLoad(uuid).thenAccept(loaded -> {
                // The player is stored as an OnlineUser even when the read finds no record, so an
                // online player always ends up cached.
                final BaseUser online = toOnlineUser(player, loaded);
                users.put(uuid, online);
            });
            return;
        }

        final BaseUser user = loadSync(uuid);
        final BaseUser online = toOnlineUser(player, user);
        users.put(uuid, online);
    }

    /**
     * A cached player is re-wrapped as online without touching the database; otherwise an async
     * load is queued.
     */
    void onJoin(Player player) {
        Objects.requireNonNull(player, "player");

        final UUID uuid = player.getUniqueId();
        final BaseUser cached = users.get(uuid);

        if (cached != null) {
            users.put(uuid, toOnlineUser(player, cached));
            return;
        }

        load(player, true);
    }

    /**
     * Handles three cases: an already cached user is converted and saved at once; if a read is in
     * flight, the same is done when it finishes; otherwise a new read is started first. Saves use
     * clearData false, so the user stays cached as an OfflineUser. When the read finds no record,
     * a fresh OfflineUser carrying the player's name is cached and saved.
     */
    void onQuit(Player player) {
        Objects.requireNonNull(player, "player");

        final UUID uuid = player.getUniqueId();
        final BaseUser cached = users.get(uuid);
        if (cached != null) {
            final BaseUser offline = toOfflineUser(uuid, cached, player.getName());
            users.put(uuid, offline);
            saveAsync(offline, false);
            return;
        }

        final CompletableFuture<BaseUser> pending = pendingLoads.get(uuid);
        if (pending != null) {
            pending.thenAccept(loaded -> {
                final BaseUser offlineUser = toOfflineUser(uuid, loaded, player.getName());
                users.put(uuid, offlineUser);
                saveAsync(offlineUser, false);
            });
            return;
        }

        queueLoad(uuid).thenAccept(loaded -> {
            final BaseUser offlineUser = toOfflineUser(uuid, loaded, player.getName());
            users.put(uuid, offlineUser);
            saveAsync(offlineUser, false);
        });
    }

    @Override
    public void save(Player player, boolean clearData) {
        Objects.requireNonNull(player, "player");
        // compute makes sure the cache holds an OnlineUser for this player before the write,
        // creating one if there was no entry.
        final BaseUser user = users.compute(player.getUniqueId(), (uuid, current) -> toOnlineUser(player, current));
        save(user, clearData);
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAsync(Player player, boolean clearData) {
        Objects.requireNonNull(player, "player");
        final BaseUser user = users.compute(player.getUniqueId(), (uuid, current) -> toOnlineUser(player, current));
        return saveAsync(user, clearData);
    }

    @Override
    public void save(CTKUser user, boolean clearData) {
        Objects.requireNonNull(user, "user");

        // A failed write is logged and then turned into normal completion with null.
        final CompletableFuture<Void> future = database.updateAsync(user).exceptionally(throwable -> {
            main.getLogger().log(Level.SEVERE, "Could not save user " + user.getUuid(), throwable);
            return null;
        });

        if (!clearData) {
            return;
        }

        // save returns right away; eviction and clearing the currency cache happen on whichever
        // thread completes the write.
        future.thenRun(() -> {
            final UUID uuid = user.getUuid();
            users.remove(uuid);
            clearCachedData(uuid);
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> saveAsync(CTKUser user, boolean clearData) {
        Objects.requireNonNull(user, "user");

        final CompletableFuture<Void> future = database.updateAsync(user).exceptionally(throwable -> {
            main.getLogger().log(Level.SEVERE, "Could not save user " + user.getUuid(), throwable);
            return null;
        });

        if (!clearData) {
            return future;
        }

        // With clearData, the returned future completes only after the user has been evicted.
        return future.thenRun(() -> {
            final UUID uuid = user.getUuid();
            users.remove(uuid);
            clearCachedData(uuid);
        });
    }

    @Override
    public void remove(UUID uuid) {
        Objects.requireNonNull(uuid, "uuid");
        users.remove(uuid);
        pendingLoads.remove(uuid);
        loadThrottle.remove(uuid);
        clearCachedData(uuid);
        database.removeAsync(uuid);
    }

    @Override
    public void loadAll(Mode mode) {
        Objects.requireNonNull(mode, "mode");

        if (mode == Mode.ONLINE || mode == Mode.ALL) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                load(player, true);
            }
        }

        if (mode == Mode.ONLINE) {
            return;
        }

        final Set<UUID> queued = new HashSet<>();
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            // Skips entries that are neither online nor have played before.
            if (offline == null || !offline.isOnline() && !offline.hasPlayedBefore()) {
                continue;
            }

            final UUID uuid = offline.getUniqueId();
            // Both modes skip online players here; under ALL they were already loaded by the first
            // loop.
            if ((mode == Mode.ALL && isActuallyOnline(uuid)) || (mode == Mode.OFFLINE && isActuallyOnline(uuid))) {
                continue;
            }

            // Already-cached users are recorded as queued but not reloaded, so the database pass
            // below skips them too.
            if (users.containsKey(uuid)) {
                queued.add(uuid);
                continue;
            }

            queued.add(uuid);
            load(offline, true);
        }

        // The database's UUIDs cover users that Bukkit does not list among its offline players.
        final Set<UUID> uuids = database.getUuids();
        for (UUID uuid : uuids) {
            if (queued.contains(uuid)) {
                continue;
            }
            if (mode == Mode.OFFLINE && isActuallyOnline(uuid)) {
                continue;
            }
            if (users.containsKey(uuid)) {
                continue;
            }
            load(uuid, true);
        }
    }

    @Override
    public void saveAll(Mode mode, boolean clearData) {
        // join blocks the caller until every selected write, and any eviction, has finished.
        saveAllInternal(Objects.requireNonNull(mode, "mode"), clearData).join();
    }

    @Override
    public @NotNull Set<CTKUser> getUsers(Mode mode) {
        final Set<BaseUser> selected = selectUsers(mode);
        // The copy means later cache changes do not show through the returned set.
        return Collections.unmodifiableSet(new HashSet<>(selected));
    }

    private @NotNull Set<BaseUser> selectUsers(@NotNull Mode mode) {
        Objects.requireNonNull(mode, "mode");
        final Set<BaseUser> values = new HashSet<>();
        for (BaseUser user : users.values()) {
            final BaseUser normalized = normalizeType(user.getUuid(), user);
            if (normalized != user) {
                users.put(user.getUuid(), normalized);
            }

            assert normalized != null;
            final boolean online = isActuallyOnline(normalized.getUuid());
            // The online test uses live Bukkit state rather than the wrapper's class; ALL keeps
            // every user.
            if ((mode == Mode.ONLINE && !online) || (mode == Mode.OFFLINE && online)) {
                continue;
            }
            values.add(normalized);
        }
        return values;
    }

    @Override
    public @NotNull AutoSave getAutoSave() {
        return autoSave;
    }

    private @NotNull CompletableFuture<BaseUser> queueLoad(@NotNull UUID uuid) {
        // computeIfAbsent makes concurrent requests for one UUID share a single database read.
        // whenCompleteAsync removes the entry after success or failure; run in place, a read that
        // was already done would remove it inside computeIfAbsent, which throws "Recursive update".
        return pendingLoads.computeIfAbsent(uuid, key -> database.getAsync(uuid)
                .thenApply(user -> {
                    // A missing record completes the shared future with null and caches nothing.
                    if (user == null) {
                        return null;
                    }
                    // The cast requires the database to return BaseUser instances; any other type
                    // fails the future with a ClassCastException, which is logged below.
                    final BaseUser normalized = normalizeType(key, (BaseUser) user);
                    users.put(key, normalized);
                    return normalized;
                })
                .whenCompleteAsync((user, throwable) -> {
                    pendingLoads.remove(key);
                    if (throwable != null) {
                        main.getLogger().log(Level.SEVERE, "Could not load user " + key, throwable);
                    }
                }));
    }

    private @Nullable BaseUser loadSync(@NotNull UUID uuid) {
        try {
            // join reuses any read already in flight; a failure arrives as a CompletionException,
            // is logged, and yields null.
            final BaseUser user = queueLoad(uuid).join();
            if (user != null) {
                users.put(uuid, user);
            }
            return user;
        } catch (Throwable throwable) {
            main.getLogger().log(Level.SEVERE, "Could not load user " + uuid, throwable);
            return null;
        }
    }

    /**
     * compute runs atomically per key, so among simultaneous callers only one gets true; the
     * one-element array lets the lambda report the result. With 750 ms, a last load at 1000 and a
     * call at 1500 gives 500 < 750, so the call is refused and 1000 is kept; a call at 1800 is
     * allowed and stores 1800.
     */
    private boolean canQueueLoad(@NotNull UUID uuid) {
        final long now = System.currentTimeMillis();
        final boolean[] allowed = new boolean[]{false};

        loadThrottle.compute(uuid, (key, last) -> {
            if (last != null && now - last < requestThrottleMs) {
                return last;
            }
            allowed[0] = true;
            return now;
        });

        return allowed[0];
    }

    /**
     * Blank names are ignored by setName, so a blank hint never erases a stored name.
     */
    private void updateCachedName(@Nullable BaseUser user, @Nullable String name) {
        if (name == null || user == null) {
            return;
        }
        user.setName(name.trim());
    }

    private boolean isActuallyOnline(@NotNull UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);
        return player != null && player.isOnline();
    }

    /**
     * An online player always gets a new OnlineUser; an offline OfflineUser is returned unchanged;
     * an OnlineUser for a player now offline becomes a new OfflineUser that keeps the name.
     */
    private @Nullable BaseUser normalizeType(@NotNull UUID uuid, @Nullable BaseUser user) {
        if (user == null) {
            return null;
        }

        final Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            return toOnlineUser(player, user);
        }

        if (user instanceof OfflineUser) {
            return user;
        }
        return new OfflineUser(uuid, user.getName());
    }

    /**
     * The live player name is replaced by the fallback's getName result, which is never blank and
     * can be the UUID string when no name is known.
     */
    private @NotNull BaseUser toOnlineUser(@NotNull Player player, @Nullable BaseUser fallback) {
        final OnlineUser onlineUser = new OnlineUser(player);
        if (fallback != null) {
            updateCachedName(onlineUser, fallback.getName());
        }
        return onlineUser;
    }

    /**
     * An existing OfflineUser is reused and renamed from the hint. Otherwise a new one takes the
     * fallback's name and then the hint, so a non-blank hint wins.
     */
    private @NotNull BaseUser toOfflineUser(@NotNull UUID uuid, @Nullable BaseUser fallback, @Nullable String nameHint) {
        if (fallback instanceof OfflineUser) {
            updateCachedName(fallback, nameHint);
            return fallback;
        }

        final OfflineUser offlineUser = new OfflineUser(uuid, nameHint);
        if (fallback != null) {
            updateCachedName(offlineUser, fallback.getName());
        }
        updateCachedName(offlineUser, nameHint);
        return offlineUser;
    }

    /**
     * All writes start at once; with nothing selected, an already completed future is returned.
     */
    private CompletableFuture<Void> saveAllInternal(@NotNull Mode mode, boolean clearData) {
        final Set<BaseUser> selected = selectUsers(mode);
        if (selected.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        final List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (BaseUser user : selected) {
            CompletableFuture<Void> future = database.updateAsync(user);

            // Only a save that went through evicts; a user whose save failed stays cached, so the
            // next save writes his data.
            if (clearData) {
                future = future.thenRun(() -> {
                    users.remove(user.getUuid());
                    clearCachedData(user.getUuid());
                });
            }

            // exceptionally comes after the eviction, so it logs failures from either step and the
            // combined allOf future never completes exceptionally.
            futures.add(future.exceptionally(throwable -> {
                main.getLogger().log(Level.SEVERE, "Could not save user " + user.getUuid(), throwable);
                return null;
            }));
        }

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    }

    private void clearCachedData(@NotNull UUID uuid) {
        // The currency takes priority; only when it is null is the economy provider cleared
        // instead.
        if (main.currency != null) {
            main.currency.clearCachedData(uuid);
            return;
        }
        ((BaseProvider) main.economy).clearCachedData(uuid);
    }

    /**
     * name is volatile because load and save completions on other threads change it while lookups
     * read it.
     */
    abstract static class BaseUser implements CTKUser {

        private final UUID uuid;
        private volatile String name;

        BaseUser(@NotNull UUID uuid, @Nullable String name) {
            this.uuid = uuid;
            this.name = name;
        }

        void setName(@Nullable String name) {
            if (name == null) {
                return;
            }

            final String trimmed = name.trim();
            if (trimmed.isEmpty()) {
                return;
            }
            this.name = trimmed;
        }

        @Override
        public @NotNull UUID getUuid() {
            return uuid;
        }

        @Override
        public @NotNull OfflinePlayer getOffline() {
            return Bukkit.getOfflinePlayer(uuid);
        }

        @Override
        public @Nullable Player getPlayer() {
            return getOffline().getPlayer();
        }

        /**
         * Resolves the name in order: the stored name, then Bukkit's offline-player name (which is
         * then stored), then the UUID string, so the result is never blank.
         */
        @Override
        public @NotNull String getName() {
            final String current = name;
            if (current != null && !current.trim().isEmpty()) {
                return current;
            }

            final String offlineName = getOffline().getName();
            if (offlineName != null && !offlineName.trim().isEmpty()) {
                name = offlineName;
                return offlineName;
            }

            return uuid.toString();
        }
    }

    /**
     * Holds the Player directly, so getOffline and getPlayer need no Bukkit lookup.
     */
    static final class OnlineUser extends BaseUser {

        private final Player player;

        OnlineUser(@NotNull Player player) {
            super(player.getUniqueId(), player.getName());
            this.player = player;
        }

        @Override
        public @NotNull OfflinePlayer getOffline() {
            return player;
        }

        @Override
        public @Nullable Player getPlayer() {
            return player;
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    }

    /**
     * Inherits getPlayer, which goes through a fresh Bukkit offline-player lookup on every call.
     */
    static final class OfflineUser extends BaseUser {

        OfflineUser(@NotNull UUID uuid, @Nullable String name) {
            super(uuid, name);
        }

        @Override
        public boolean isOnline() {
            return false;
        }
    }

    private final class AutoSaveImpl implements AutoSave {

        private final boolean enabled;
        private final long intervalTicks;
        private final Mode mode;
        private final boolean clearCacheAfterSave;
        private final boolean reloadAfterSave;
        private final AtomicBoolean cycleRunning = new AtomicBoolean(false);

        private volatile GlobalTask task;

        private AutoSaveImpl(@Nullable ConfigurationSection section) {
            // Autosave is on unless the section explicitly sets enabled to false.
            this.enabled = section == null || section.getBoolean("enabled", true);
            final long seconds = section != null ? section.getLong("interval-seconds", 300L) : 300L;
            // Converts seconds to ticks at 20 per second with a floor of 20 ticks: 300 seconds
            // gives 6000, and 0 gives 20.
            this.intervalTicks = Math.max(20L, seconds * 20L);

            Mode parsedMode = Mode.ONLINE;
            if (section != null) {
                try {
                    // An unrecognised mode name leaves ONLINE in place without any message.
                    parsedMode = Mode.valueOf(section.getString("mode", Mode.ONLINE.name()).toUpperCase());
                } catch (Throwable ignored) {
                }
            }

            this.mode = parsedMode;
            final ConfigurationSection afterSave = section != null ? section.getConfigurationSection("after-save") : null;
            // An after-save section takes precedence over the flat keys; both settings default to
            // true.
            this.clearCacheAfterSave = afterSave == null
                    ? section == null || section.getBoolean("clear-cache-after-save", true)
                    : afterSave.getBoolean("clear-cache", true);
            this.reloadAfterSave = afterSave == null
                    ? section == null || section.getBoolean("reload-after-save", true)
                    : afterSave.getBoolean("reload", true);
        }

        @Override
        public void start() {
            // Calling start again while a task exists, or while autosave is disabled, does
            // nothing.
            if (!enabled || task != null) {
                return;
            }

            // The first run comes one interval after start, and later runs follow at the same
            // interval.
            task = main.getScheduler().runTaskTimerAsynchronously(() -> {
                // A tick that arrives while the previous save cycle is still running is dropped,
                // not queued.
                if (!cycleRunning.compareAndSet(false, true)) {
                    return;
                }

                saveAllInternal(mode, clearCacheAfterSave).whenComplete((unused, throwable) -> {
                    if (throwable != null) {
                        main.getLogger().log(Level.SEVERE, "AutoSave cycle failed", throwable);
                    }

                    // With both defaults on, each cycle evicts the saved users and then reloads
                    // them on the completion thread. The flag is cleared even when the reload
                    // throws, so later cycles still run.
                    try {
                        if (reloadAfterSave) {
                            // loadAll only queues async loads, so the flag is cleared before those
                            // loads finish.
                            loadAll(mode);
                        }
                    } finally {
                        cycleRunning.set(false);
                    }
                });
            }, intervalTicks, intervalTicks);
        }

        @Override
        public void stop() {
            // task is cleared before cancelling so that start can schedule a new task afterwards.
            final GlobalTask current = task;
            task = null;
            if (current != null) {
                current.cancel();
            }
        }
    }
}
