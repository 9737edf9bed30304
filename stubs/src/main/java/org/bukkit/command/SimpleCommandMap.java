// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

/** Commands by lower-case label, each also under fallbackPrefix:label. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) {
        this.server = server;
    }

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), command, false, prefix);
        // Aliases that fail to register stay in the command's alias list; Bukkit removes them.
        for (String alias : command.getAliases()) register(alias, command, true, prefix);
        command.register(this);
        return registered;
    }

    private boolean register(String label, Command command, boolean alias, String prefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        if (knownCommands.containsKey(label) && (alias || knownCommands.get(label) == command)) return false;
        knownCommands.putIfAbsent(label, command);
        return knownCommands.get(label) == command;
    }

    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        final String[] parts = commandLine.split(" ", -1);
        final Command command = getCommand(parts[0]);
        if (command == null) return false;
        // Exceptions from execute propagate unchanged; Bukkit wraps them in CommandException.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        final String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            final List<String> labels = new ArrayList<>();
            // Matches every known label in insertion order with no permission check; Bukkit skips
            // commands the sender lacks permission for, sorts case-insensitively and prefixes '/'
            // for players.
            for (String label : new ArrayList<>(knownCommands.keySet())) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) labels.add(label);
            }
            return labels;
        }
        final Command command = getCommand(parts[0]);
        if (command == null) return null;
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public Server getServer() { return server; }
}
