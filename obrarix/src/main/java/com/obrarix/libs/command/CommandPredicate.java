/*
 * Names a sender test whose second argument is the command's String[] arguments.
 */
package com.obrarix.libs.command;

public interface CommandPredicate extends SenderPredicate<String[]> {
}
