package com.obrarix.libs.takion.format;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Turns a format string into a T for a player.
 */
public interface Format<T> {
    @NotNull T accept(Player player, String format);
}
