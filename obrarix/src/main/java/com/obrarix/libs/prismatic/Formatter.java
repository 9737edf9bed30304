/*
 * Declares a contract for turning text into results of type T: solid, gradient and rainbow
 * coloring, player-aware colorizing, stripping several kinds of markup, and reading start and end
 * colors; the two default overloads forward with fixed arguments.
 */
package com.obrarix.libs.prismatic;

import java.awt.Color;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public interface Formatter<T> {

    ChatColor fromString(String id, boolean bungee);

    /**
     * Forwards with bungee set to false.
     */
    default ChatColor fromString(String id) {
        return fromString(id, false);
    }

    T applyColor(Color color, String text, boolean bungee);

    T applyGradient(String text, Color start, Color end, boolean bungee);

    T applyRainbow(String text, float speed, boolean bungee);

    T colorize(@Nullable Player player, String text);

    /**
     * Forwards a null player, which colorize accepts as Nullable.
     */
    default T colorize(String text) {
        return colorize(null, text);
    }

    String stripBukkit(String text);

    String stripSpecial(String text);

    String stripRGB(String text);

    String stripMiniMessage(String text);

    String stripAll(String text);

    boolean startsWithColor(String text);

    @Nullable
    String getStartColor(String text);

    @Nullable
    String getEndColor(String text);

}
