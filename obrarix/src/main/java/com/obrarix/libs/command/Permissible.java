/*
 * Contract for an object with a mutable permission string; the one-argument check delegates with
 * logging turned on.
 */
package com.obrarix.libs.command;

import org.bukkit.command.CommandSender;

public interface Permissible {
    String getPermission();
    void setPermission(String permission);
    boolean isPermitted(CommandSender sender, boolean log);

    default boolean isPermitted(CommandSender sender) {
        return isPermitted(sender, true);
    }
}
