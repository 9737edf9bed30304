/*
 * Function from a player and a string to a formatted string.
 */
package com.obrarix.libs.common;

import java.util.function.BiFunction;

import org.bukkit.entity.Player;

public interface PlayerFormatter extends BiFunction<Player, String, String> {
}
