package com.obrarix.libs.takion.logger;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.plugin.Plugin;

/**
 * Prints to the server console, one line for each argument, with "&" colour codes applied.
 */
@RequiredArgsConstructor
public class TakionLogger {
    private final Plugin plugin;

    public void log(String... lines) {
        log(LogLevel.INFO, lines);
    }

    public void log(LogLevel level, String... lines) {
        for (String line : lines) {
            plugin.getServer().getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', level.getPrefix() + line));
        }
    }
}
