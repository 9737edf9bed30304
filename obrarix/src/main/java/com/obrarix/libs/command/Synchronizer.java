package com.obrarix.libs.command;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Brings players' command lists up to date after commands are registered or unregistered.
 */
public interface Synchronizer {
    void sync();

    /**
     * Drops a sync that is scheduled but has not run.
     */
    void cancel();

    /**
     * Resends every online player the commands they can use.
     */
    static void syncCommands() {
        Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
    }
}
