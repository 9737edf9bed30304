// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
