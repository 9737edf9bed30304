/*
 * Supplies tab completions lazily, as a Supplier built from the sender and arguments; the
 * TabBuilder is optional and null unless overridden.
 */
package com.obrarix.libs.command;

import java.util.Collection;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface Completable {
    @NotNull
    Supplier<Collection<String>> generateCompletions(CommandSender sender, String[] args);

    default @Nullable TabBuilder getCompletionBuilder() {
        return null;
    }
}
