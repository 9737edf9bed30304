// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "";
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Always gives an empty list in this stub; Bukkit's default offers names of online players
     * that match the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return Collections.emptyList();
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() { return description; }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public boolean register(CommandMap commandMap) {
        if (this.commandMap != null && this.commandMap != commandMap) return false;
        this.commandMap = commandMap;
        return true;
    }

    /**
     * Fails when no map is held, unlike Bukkit, where an unregistered command accepts any map.
     */
    public boolean unregister(CommandMap commandMap) {
        if (this.commandMap != commandMap) return false;
        this.commandMap = null;
        return true;
    }

    public boolean isRegistered() { return commandMap != null; }
}
