/*
 * Base for a command nested under a parent Command that derives its permission from the parent's
 * permission plus its own name and keeps a list of aliases. One constructor takes aliases as
 * varargs, the other packs them into the name separated by semicolons. Either the parent's
 * permission or the derived one is enough to pass the check.
 */
package com.obrarix.libs.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;

@Getter @Setter
public abstract class SubCommand implements BaseCommand {
    private final String name;
    private String permission;
    private final Command parent;
    private final List<String> aliases = new ArrayList<>();

    public SubCommand(Command parent, String name, String... aliases) {
        this.parent = Objects.requireNonNull(parent, "Parent cannot be null");

        if(StringUtils.isBlank(name)) {
            // Blank names, whether null, empty or whitespace-only, are rejected as
            // NullPointerException.
            throw new NullPointerException("Name is empty");
        }

        this.name = name;
        // Example: parent permission "app.cmd" and name "reload" give "app.cmd.reload".
        this.permission = parent.getPermission() + '.' + this.name;
        this.aliases.addAll(Arrays.asList(aliases));
    }

    public SubCommand(Command parent, String name) {
        this.parent = Objects.requireNonNull(parent, "Parent cannot be null");

        if(StringUtils.isBlank(name)) {
            throw new NullPointerException("Name is empty");
        }

        // Example: "reload;rl;r" yields the name "reload" and the aliases "rl" and "r".
        final List<String> list = new ArrayList<>(Arrays.asList(name.split(";")));

        this.name = list.get(0);
        this.permission = parent.getPermission() + '.' + this.name;

        if(list.size() == 1) {
            return;
        }

        for (int i = 1; i < list.size(); i++) {
            this.aliases.add(list.get(i));
        }
    }

    @Override
    public boolean isPermitted(CommandSender sender, boolean log) {
        SenderPredicate<String> checker = DefaultPermissible.DEFAULT_CHECKER;
        // Either check suffices, so a sender holding the permission that
        // parent.getPermission(true) returns passes for this subcommand too.
        return checker.test(sender, parent.getPermission(true)) || checker.test(sender, this.permission);
    }
}
