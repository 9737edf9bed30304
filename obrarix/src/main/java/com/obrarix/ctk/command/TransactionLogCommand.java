/*
 * Shows a player's transaction history from the plugin database, ten entries per page, either for
 * the sender or for a named player. execute reads up to two arguments in either order as a page
 * number and a player name. It checks the extra permission needed to view others and resolves the
 * user. It then counts transactions to bound the page before fetching one page and sending a
 * header plus one line per entry. generateCompletions returns a lazy supplier that suggests page
 * numbers and, with the extra permission, player names, using the same page arithmetic through
 * pageCompletionsFor.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.user.CTKUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TransactionLogCommand extends AbstractCommand {

    static final String PERMISSION = "cybertokens.command.transactionlog";
    /**
     * Required whenever a player name is given, both to run the command and to get name or
     * other-player page completions.
     */
    private static final String PERMISSION_OTHER = PERMISSION + ".other";
    /**
     * Entries per page; both the fetch offset and the maximum page number are derived from it.
     */
    private static final int PAGE_SIZE = 10;

    TransactionLogCommand() {
        super("transaction-log", PERMISSION);
        setDescription("Shows transaction history");
        addAliases("transactions", "token-log", "money-log", "balance-log");
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        if (args.length > 2) {
            lang().message(Lang::getMoneyLogUsage).send(sender);
            return true;
        }

        int page = 1;
        String targetName = null;

        // A lone argument that parses as a page is always taken as a page, so only a non-numeric
        // argument is used as a player name.
        if (args.length == 1) {
            Integer parsedPage = CommandSupport.parsePage(args[0]);
            if (parsedPage == null) {
                targetName = args[0];
            } else {
                page = parsedPage;
            }
        } else if (args.length == 2) {
            Integer first = CommandSupport.parsePage(args[0]);
            Integer second = CommandSupport.parsePage(args[1]);

            // When both arguments parse as pages, the first is the page and the second the name;
            // when neither parses, the first argument is reported as an invalid page.
            if (first != null && second == null) {
                page = first;
                targetName = args[1];
            } else if (first == null && second != null) {
                targetName = args[0];
                page = second;
            } else if (first == null) {
                lang().message(Lang::getInvalidPage).placeholder("page", args[0]).send(sender);
                return true;
            } else {
                page = first;
                targetName = args[1];
            }
        }

        // A page of zero or below would make the offset negative, so it is rejected before any
        // lookup.
        if (page <= 0) {
            lang().message(Lang::getInvalidPage).placeholder("page", page).send(sender);
            return true;
        }

        CTKUser target;
        // Without a name the sender's own log is shown, which only a player has; console senders
        // get the usage text instead.
        if (StringUtils.isBlank(targetName)) {
            if (!(sender instanceof Player)) {
                lang().message(Lang::getMoneyLogUsage).send(sender);
                return true;
            }
            target = resolveSenderUser(sender);
            if (target == null) {
                lang().message(Lang::getDatabaseError).send(sender);
                return true;
            }
        } else {
            if (!sender.hasPermission(PERMISSION_OTHER)) {
                lang().message(Lang::getMoneyLogOtherNoPermission).send(sender);
                return true;
            }

            // The lookup reports whether an offline target was refused by configuration, so that
            // case gets its own message instead of "player not found".
            boolean allowOffline = main.allowOfflineCommandTargets();
            AbstractCommand.TargetLookup lookup = resolveTarget(targetName, allowOffline);
            target = lookup.getUser();
            if (target == null) {
                if (lookup.isOfflineDisabled()) {
                    lang().message(Lang::getOfflineTargetsDisabled).send(sender);
                } else {
                    lang().message(Lang::getPlayerNotFound).placeholder("player", targetName).send(sender);
                }
                return true;
            }
        }

        // Counting first lets the page be checked against the real number of pages before any rows
        // are fetched.
        int total = main.getDatabase().countTransactions(target.getUuid());
        if (total <= 0) {
            lang().message(Lang::getMoneyLogEmpty).send(sender);
            return true;
        }

        // Example: 25 transactions give ceil(2.5) = 3 pages, and page 3 uses offset (3 - 1) * 10 =
        // 20, returning the last 5 rows.
        int maxPage = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        if (page > maxPage) {
            lang().message(Lang::getInvalidPage).placeholder("page", page).send(sender);
            return true;
        }

        int offset = (page - 1) * PAGE_SIZE;
        List<Transaction> values = main.getDatabase().getTransactions(target.getUuid(), offset, PAGE_SIZE);
        // The fetched page can still come back empty even though the count was positive; that case
        // is shown as an empty log.
        if (values.isEmpty()) {
            lang().message(Lang::getMoneyLogEmpty).send(sender);
            return true;
        }

        // The formatter is created on each call, because SimpleDateFormat keeps mutable state;
        // times are shown in the server's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getDefault());

        lang().message(Lang::getMoneyLogHeader)
                .placeholder("player", target.getName())
                .placeholder("page", page)
                .placeholder("max_page", maxPage)
                .send(sender);

        for (Transaction transaction : values) {
            String reason = transaction.getReason();
            // A blank stored reason is replaced by the language's "no reason" text, so the
            // placeholder is never empty.
            if (StringUtils.isBlank(reason)) {
                reason = lang().getMoneyLogNoReason();
            }

            // The rollback flag costs one database query per entry and becomes an empty string
            // when the transaction was not rolled back.
            lang().message(Lang::getMoneyLogEntry)
                    .placeholder("id", transaction.getTransactionId())
                    .placeholder("date", format.format(new Date(transaction.getCreatedAt())))
                    .placeholder("type", CommandSupport.transactionTypeName(transaction.getType()))
                    .placeholder("amount", formatAmount(transaction.getAmount()))
                    .placeholder("balance", formatAmount(transaction.getBalance()))
                    .placeholder("reason", reason)
                    .placeholder("rollback", main.getDatabase().isTransactionRolledBack(transaction.getTransactionId())
                            ? lang().getMoneyLogRolledBack()
                            : "")
                    .send(sender);
        }

        return true;
    }

    @Override
    @NotNull
    public Supplier<Collection<String>> generateCompletions(CommandSender sender, String[] args) {
        // Nothing is computed until the supplier is invoked; the argument array is captured as it
        // was passed in.
        return () -> {
            if (args.length == 1) {
                // The insertion-ordered set lists page numbers first and drops player names that
                // repeat them.
                Set<String> values = new LinkedHashSet<>(selfPageCompletions(sender, args[0]));

                if (sender.hasPermission(PERMISSION_OTHER)) {
                    values.addAll(playerCompletions(StringUtils.defaultString(args[0])));
                }

                return new ArrayList<>(values);
            }

            if (args.length == 2) {
                // This mirrors execute: after a page number the second token is a player name;
                // otherwise the first token is resolved as a player and that player's page numbers
                // are offered.
                Integer first = CommandSupport.parsePage(args[0]);
                if (first != null) {
                    if (!sender.hasPermission(PERMISSION_OTHER)) return Collections.emptyList();
                    return playerCompletions(StringUtils.defaultString(args[1]));
                }

                if (!sender.hasPermission(PERMISSION_OTHER)) return Collections.emptyList();

                CTKUser target = resolveUser(args[0], main.allowOfflineCommandTargets());
                if (target == null) return Collections.emptyList();

                return pageCompletionsFor(target, args[1]);
            }

            return Collections.emptyList();
        };
    }

    @NotNull
    private Collection<String> selfPageCompletions(@NotNull CommandSender sender, @Nullable String token) {
        // Only players have their own log, so console senders get no page suggestions.
        if (!(sender instanceof Player)) return Collections.emptyList();

        CTKUser user = resolveSenderUser(sender);
        if (user == null) return Collections.emptyList();

        return pageCompletionsFor(user, token);
    }

    @NotNull
    private Collection<String> pageCompletionsFor(@NotNull CTKUser user, @Nullable String token) {
        // A user without transactions gets no suggestions; otherwise pages 1 to ceil(total / 10)
        // are offered for the token.
        int total = main.getDatabase().countTransactions(user.getUuid());
        if (total <= 0) return Collections.emptyList();

        int maxPage = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        return CommandSupport.pageCompletions(maxPage, token);
    }

}
