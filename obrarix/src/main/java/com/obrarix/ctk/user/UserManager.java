/*
 * Manages CTKUser objects on top of a Database, with lookup, loading, saving, removal, bulk
 * operations by Mode and an auto-save control. The get overloads with no flag pass onlyCache as
 * false, and every Player overload reduces to its UUID form through getUniqueId. Async defaults
 * run the blocking method on the common ForkJoinPool via runAsync or supplyAsync, so exceptions
 * come back through the future.
 */
package com.obrarix.ctk.user;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface UserManager {

    @NotNull Database getDatabase();

    CTKUser get(final UUID uuid, final boolean onlyCache);

    default CTKUser get(final UUID uuid) {
        return this.get(uuid, false);
    }

    /**
     * The future completes with whatever get returns, including null if the implementation returns
     * null.
     */
    default @NotNull CompletableFuture<CTKUser> getAsync(final UUID uuid, final boolean onlyCache) {
        return CompletableFuture.supplyAsync(() -> this.get(uuid, onlyCache));
    }

    default @NotNull CompletableFuture<CTKUser> getAsync(final UUID uuid) {
        return this.getAsync(uuid, false);
    }

    default CTKUser get(final Player player, final boolean onlyCache) {
        return this.get(player.getUniqueId(), onlyCache);
    }

    default CTKUser get(final Player player) {
        return this.get(player.getUniqueId());
    }

    /**
     * Unlike Database.getAsync(Player), getUniqueId runs before any future is created, so a null
     * player throws here directly instead of yielding a failed future.
     */
    default @NotNull CompletableFuture<CTKUser> getAsync(final Player player, final boolean onlyCache) {
        return this.getAsync(player.getUniqueId(), onlyCache);
    }

    default @NotNull CompletableFuture<CTKUser> getAsync(final Player player) {
        return this.getAsync(player.getUniqueId());
    }

    void load(final UUID uuid, final boolean asynchronous);

    void load(final OfflinePlayer player, final boolean asynchronous);

    void load(final Player player, final boolean asynchronous);

    void save(final Player player, final boolean clearData);

    /**
     * clearData is passed through unchanged; the caller must not assume the save has finished
     * until the future completes.
     */
    default @NotNull CompletableFuture<Void> saveAsync(final Player player, final boolean clearData) {
        return CompletableFuture.runAsync(() -> this.save(player, clearData));
    }

    void save(final CTKUser user, final boolean clearData);

    default @NotNull CompletableFuture<Void> saveAsync(final CTKUser user, final boolean clearData) {
        return CompletableFuture.runAsync(() -> this.save(user, clearData));
    }

    void remove(final UUID uuid);

    void loadAll(final Mode mode);

    void saveAll(final Mode mode, final boolean clearData);

    @NotNull Set<CTKUser> getUsers(final Mode mode);

    /**
     * Defaults to Mode.ONLINE, so offline users are left out unless a mode is given.
     */
    default @NotNull Set<CTKUser> getUsers() {
        return this.getUsers(Mode.ONLINE);
    }

    @NotNull AutoSave getAutoSave();

    interface AutoSave {
        void start();

        void stop();
    }

    /**
     * Selects which users loadAll, saveAll and getUsers act on.
     */
    enum Mode {
        ONLINE, OFFLINE, ALL
    }

}
