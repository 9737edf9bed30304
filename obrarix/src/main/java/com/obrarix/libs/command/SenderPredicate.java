/*
 * Two-argument test of a command sender against a value of type T.
 */
package com.obrarix.libs.command;

import java.util.function.BiPredicate;

import org.bukkit.command.CommandSender;

public interface SenderPredicate<T> extends BiPredicate<CommandSender, T> {
}
