/*
 * Adds a typed argument to a player-based format, routing every shorter overload through the one
 * three-argument method.
 */
package com.obrarix.libs.takion.format;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface BiFormat<T, R> extends Format<R> {

    @NotNull R accept(Player player, T t, String format);

    /**
     * Passes null for the extra argument.
     */
    @Override @NotNull default R accept(Player player, String format) { return accept(player, null, format); }
    @NotNull default R accept(T t, String format) { return accept(null, t, format); }
}
