package com.obrarix.libs.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Setter;
import lombok.SneakyThrows;

import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * A command in the server's command map. It is only put there by register, under its name and
 * aliases with the plugin's name as fallback prefix. Running it checks isEnabled and isPermitted,
 * then calls execute(sender, args).
 */
public abstract class BukkitCommand extends org.bukkit.command.Command implements Command, Completable {
    private final Plugin plugin;
    @Setter
    private Synchronizer synchronizer;

    public BukkitCommand(@NotNull Plugin plugin, @NotNull String name, String permission) {
        super(name);
        this.plugin = plugin;
        setPermission(permission);
    }

    public abstract boolean isEnabled();

    /**
     * Whether register takes the name and aliases over from commands already holding them.
     */
    public abstract boolean isOverriding();

    public void addAliases(String... aliases) {
        final List<String> list = new ArrayList<>(getAliases());
        Collections.addAll(list, aliases);
        setAliases(list);
    }

    @Override
    public String getPermission(boolean wildcard) {
        return wildcard ? getPermission() + ".*" : getPermission();
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String label, @NotNull String[] args) {
        return isEnabled() && isPermitted(sender) && execute(sender, args);
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
        return new ArrayList<>(generateCompletions(sender, args).get());
    }

    /**
     * False when the name was taken and only the prefixed form was registered. With sync the
     * synchronizer is asked to sync.
     */
    public boolean register(boolean sync) {
        final SimpleCommandMap map = commandMap();
        if (isOverriding()) {
            map.getKnownCommands().keySet().remove(getName());
            map.getKnownCommands().keySet().removeAll(getAliases());
        }
        final boolean registered = map.register(plugin.getName(), this);
        if (sync && synchronizer != null) {
            synchronizer.sync();
        }
        return registered;
    }

    /**
     * Removes every label that leads to this command, prefixed ones included.
     */
    public void unregister(boolean sync) {
        final SimpleCommandMap map = commandMap();
        map.getKnownCommands().values().removeIf(command -> command == this);
        unregister(map);
        if (sync && synchronizer != null) {
            synchronizer.sync();
        }
    }

    /**
     * Bukkit's Server has no getCommandMap, but the server's own class does.
     */
    @SneakyThrows
    private SimpleCommandMap commandMap() {
        return (SimpleCommandMap) plugin.getServer().getClass().getMethod("getCommandMap").invoke(plugin.getServer());
    }
}
