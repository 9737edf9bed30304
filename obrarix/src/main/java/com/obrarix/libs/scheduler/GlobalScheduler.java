/*
 * Wraps the server's scheduler for one plugin, built through the static getScheduler factory; each
 * method schedules the runnable and hands back only a way to cancel it.
 */
package com.obrarix.libs.scheduler;

import lombok.RequiredArgsConstructor;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks for a plugin on the server's scheduler. Delays and periods are in ticks.
 */
@RequiredArgsConstructor(staticName = "getScheduler")
public final class GlobalScheduler {
    private final Plugin plugin;

    public @NotNull GlobalTask runTask(Runnable task) {
        // The method reference binds the returned task, so GlobalTask.cancel cancels exactly this
        // scheduled run.
        return plugin.getServer().getScheduler().runTask(plugin, task)::cancel;
    }

    public @NotNull GlobalTask runTaskLater(Runnable task, long delay) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, task, delay)::cancel;
    }

    /**
     * Runs off the main thread, first after delay ticks and then every period ticks; delay 20 and
     * period 200 give about one second, then every ten seconds.
     */
    public @NotNull GlobalTask runTaskTimerAsynchronously(Runnable task, long delay, long period) {
        return plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period)::cancel;
    }
}
