// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);

    Command getCommand(String name);
}
