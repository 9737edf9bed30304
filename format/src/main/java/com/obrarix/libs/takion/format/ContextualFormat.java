/*
 * Formats text against a group of players; the single-player overload wraps its player in a
 * one-element list and delegates to the collection method.
 */
package com.obrarix.libs.takion.format;

import com.obrarix.libs.common.util.ArrayUtils;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public interface ContextualFormat<T> extends Format<T> {

    @NotNull T accept(Collection<? extends Player> players, String format);

    @Override @NotNull default T accept(Player player, String format) { return accept(ArrayUtils.toList(new Player[]{player}), format); }
}
