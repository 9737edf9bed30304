package com.obrarix.libs.command;

/**
 * A command that subcommands hang from.
 */
public interface Command extends BaseCommand {
    /**
     * The permission, or with wildcard true the node that covers every subcommand ("node.*").
     */
    String getPermission(boolean wildcard);
}
