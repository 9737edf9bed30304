/*
 * Transforms text, given a viewing player and a target player.
 */
package com.obrarix.libs.common;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface Colorizer {
    String colorize(Player viewer, Player target, String text);
}
