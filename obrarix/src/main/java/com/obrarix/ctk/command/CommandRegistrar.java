/*
 * Owns the plugin's commands: registerAll builds pay, the optional balance command and token, then
 * registers them; unregisterAll removes them; reload runs both in turn. Every command shares one
 * Synchronizer. Each change schedules Synchronizer.syncCommands one tick later on the global
 * scheduler and cancels any run still pending, so changes that come close together lead to one
 * sync.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.CyberTokens;
import com.obrarix.libs.command.BukkitCommand;
import com.obrarix.libs.command.Synchronizer;
import com.obrarix.libs.scheduler.GlobalScheduler;
import com.obrarix.libs.scheduler.GlobalTask;

import java.util.ArrayList;
import java.util.List;

public final class CommandRegistrar {

    private final CyberTokens main;
    private final List<BukkitCommand> commands = new ArrayList<>();
    private final Synchronizer synchronizer;

    public CommandRegistrar(final CyberTokens main) {
        this.main = main;
        this.synchronizer = new Synchronizer() {

            // The delayed sync that is pending, or null when none is waiting.
            private GlobalTask task = null;

            private void cancel0(final boolean reassign) {
                if (task == null) return;
                task.cancel();
                if (reassign) task = null;
            }

            @Override
            public void sync() {
                // Once the plugin is disabled, nothing is scheduled.
                if (!main.isEnabled()) return;
                final GlobalScheduler scheduler = main.getScheduler();
                scheduler.runTask(() -> {
                    // Cancels the earlier pending sync without clearing the field, because the
                    // next statement overwrites it anyway.
                    cancel0(false);
                    task = scheduler.runTaskLater(() -> {
                        // Cleared before the sync runs, so a cancel made after this point has
                        // nothing left to stop.
                        task = null;
                        Synchronizer.syncCommands();
                    }, 1L);
                });
            }

            @Override
            public void cancel() {
                cancel0(true);
            }

        };
    }

    public void registerAll() {
        // Calling this again is a no-op while commands are held, so reload has to unregister
        // first.
        if (!commands.isEmpty()) {
            return;
        }
        commands.add(new PayCommand());
        // The balance command is only built when the plugin's setting enables it.
        if (main.isBalanceCommandEnabled()) {
            commands.add(new MoneyCommand());
        }
        commands.add(new TokenCommand());

        int count = 0;
        for (final BukkitCommand command : commands) {
            command.setSynchronizer(this.synchronizer);
            // A failed registration only logs a warning. The count still goes up, so sync runs
            // whenever any command was tried.
            if (!command.register(false))
                main.getLogger().warning("Could not register command: " + command.getName());
            count++;
        }
        if (count > 0)
            this.synchronizer.sync();
    }

    public void reload() {
        unregisterAll();
        registerAll();
    }

    public void unregisterAll() {
        if (commands.isEmpty()) {
            return;
        }
        int count = 0;
        for (final BukkitCommand command : commands) {
            try {
                // Errors from unregistering are ignored and that command is not counted, but the
                // list is still cleared, so the registrar forgets it either way.
                command.unregister(false);
                count++;
            } catch (final Throwable ignored) {
            }
        }
        commands.clear();
        if (count > 0)
            this.synchronizer.sync();
    }

}
