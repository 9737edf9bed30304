/*
 * Permission check that passes only when the permission string is non-blank and the sender holds
 * it; the default ignores the log flag.
 */
package com.obrarix.libs.command;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;

public interface DefaultPermissible extends Permissible {
    SenderPredicate<String> DEFAULT_CHECKER = (sender, permission) -> {
        return !StringUtils.isBlank(permission) && sender.hasPermission(permission);
    };

    @Override
    default boolean isPermitted(CommandSender sender, boolean log) {
        return DEFAULT_CHECKER.test(sender, getPermission());
    }
}
