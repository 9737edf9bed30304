/*
 * Identity of a player known to the currency system: UUID, name, offline handle, online state and
 * a Player object, which, unlike the others, has no not-null annotation.
 */
package com.obrarix.ctk.user;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface CTKUser {
    @NotNull UUID getUuid();

    @NotNull OfflinePlayer getOffline();

    Player getPlayer();

    @NotNull String getName();

    boolean isOnline();

}
