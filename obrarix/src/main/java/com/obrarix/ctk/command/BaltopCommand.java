/*
 * Handles the top-balance listing: it checks the optional page argument, counts users to work out
 * the page count, then fetches one page of balances from the database and sends a header and one
 * ranked line for each entry. Tab completion suggests page numbers from the same page count. The
 * count query runs again each time either path runs.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.user.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

final class BaltopCommand extends AbstractCommand {

    static final String PERMISSION = "cybertokens.command.baltop";
    static final int PAGE_SIZE = 10;

    BaltopCommand() {
        super("baltop", PERMISSION);
        setDescription("Shows top balances");
        addAliases("bal-top");
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String @NotNull [] args) {
        // More than one argument is a usage error; no argument means page 1.
        if (args.length > 1) {
            lang().message(Lang::getBaltopUsage).send(sender);
            return true;
        }

        int page = 1;
        if (args.length == 1) {
            final Integer parsed = CommandSupport.parsePage(args[0]);
            // Text that is not a number, and zero or negative numbers, are all reported with the
            // raw text the sender typed.
            if (parsed == null || parsed <= 0) {
                lang().message(Lang::getInvalidPage).placeholder("page", args[0]).send(sender);
                return true;
            }
            page = parsed;
        }

        final int total = main.getDatabase().countUsers();
        if (total <= 0) {
            lang().message(Lang::getBaltopEmpty).send(sender);
            return true;
        }

        // Ceiling of total / 10. Example: 25 users gives 2.5, rounded up to 3 pages; page 3 then
        // starts at offset 20 and holds 5 entries.
        final int maxPage = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > maxPage) {
            lang().message(Lang::getInvalidPage).placeholder("page", page).send(sender);
            return true;
        }

        final int offset = (page - 1) * PAGE_SIZE;
        final List<Database.BalanceEntry> entries = main.getDatabase().getTopBalances(offset, PAGE_SIZE);
        // An empty fetch is reported as an empty list, not as a header with no lines under it.
        if (entries.isEmpty()) {
            lang().message(Lang::getBaltopEmpty).send(sender);
            return true;
        }

        lang().message(Lang::getBaltopHeader)
                .placeholder("page", page)
                .placeholder("max_page", maxPage)
                .send(sender);

        // Ranks carry on from the offset, so page 2 starts at rank 11.
        int rank = offset + 1;
        for (final Database.BalanceEntry entry : entries) {
            lang().message(Lang::getBaltopEntry)
                    .placeholder("rank", rank++)
                    .placeholder("player", entry.getName())
                    .placeholder("balance", formatAmount(entry.getBalance()))
                    .send(sender);
        }

        return true;
    }

    @Override
    @NotNull
    public Supplier<Collection<String>> generateCompletions(final CommandSender sender, final String[] args) {
        // The count query runs when the supplier is evaluated, not when generateCompletions is
        // called.
        return () -> {
            if (args.length != 1) {
                return new ArrayList<>();
            }
            final int total = main.getDatabase().countUsers();
            final int maxPage = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
            return CommandSupport.pageCompletions(maxPage, args[0]);
        };
    }
}
