// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isOp();
}
