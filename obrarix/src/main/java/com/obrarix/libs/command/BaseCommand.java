/*
 * Contract for a named command with aliases and a permission, which runs against a sender and an
 * argument array.
 */
package com.obrarix.libs.command;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public interface BaseCommand extends Permissible {
    @NotNull String getName();
    @NotNull List<String> getAliases();
    boolean execute(@NotNull CommandSender sender, @NotNull String[] args);

    @NotNull
    default CommandPredicate getPredicate() {
        // The method reference adapts execute to the predicate's test(sender, args), returning its
        // boolean unchanged.
        return this::execute;
    }
}
