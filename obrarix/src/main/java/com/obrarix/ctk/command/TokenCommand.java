/*
 * Implements the main token command, which reads the first argument and routes to an about screen,
 * the balance, baltop or transaction-log commands, or admin operations (give, take, set, reset,
 * rollback, reload, purge). Balance, baltop and log run through three held command instances, with
 * the first argument removed on the alias paths; each is gated by a config toggle and an optional
 * permission. Each admin operation needs its own permission node, and balance changes are checked
 * against the economy's max balance and prevent-negative setting before the currency is called
 * with a reason string. Tab completion follows the same routing but uses silent checks, so senders
 * are only offered what they may run.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.ctk.user.Database;
import com.obrarix.libs.vault.economy.Transaction;
import com.obrarix.libs.vnc.VNC;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no mutable state of its own; every check reads the current config and permissions through
 * main at call time, so a reload takes effect on the next command.
 */
final class TokenCommand extends AbstractCommand {

    /**
     * Base permission node; each admin subcommand needs this base plus "." plus its name, for
     * example cybertokens.command.token.give.
     */
    private static final String PERMISSION = "cybertokens.command.token";
    /**
     * The array order is the order admin subcommands are offered in completion and checked in
     * hasAnyAdminPermission; runAdmin's switch must cover each entry.
     */
    private static final String[] ADMIN_SUBCOMMANDS = {"give", "take", "set", "reset", "rollback", "reload", "purge"};

    /**
     * Delegate instances are created once per TokenCommand and reused for every execution and
     * completion request.
     */
    private final MoneyCommand balanceCommand = new MoneyCommand();
    private final BaltopCommand baltopCommand = new BaltopCommand();
    private final TransactionLogCommand transactionLogCommand = new TransactionLogCommand();

    TokenCommand() {
        super("token", "");
        setDescription("Main CyberTokens command");
        addAliases("ctk", "tokens", "cybertokens", "cybertoken");
    }

    /**
     * A sender with no arguments sees the usage text if they hold any admin permission, and their
     * own balance otherwise. Alias checks run in a fixed order (about, balance, baltop, log,
     * admin), and each matched path gets the arguments with the first one dropped.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (hasAnyAdminPermission(sender)) {
                lang().message(Lang::getEcoUsage).send(sender);
                return true;
            }
            return runBalance(sender, args);
        }

        // Lowercasing with an English locale makes "GIVE" and "Give" both match the lowercase
        // alias lists.
        String sub = normalize(args[0]);
        String[] tail = tail(args);
        if (isAboutAlias(sub)) {
            return sendAbout(sender);
        }
        if (isBalanceAlias(sub)) {
            return runBalance(sender, tail);
        }
        if (isBaltopAlias(sub)) {
            return runBaltop(sender, tail);
        }
        if (isLogAlias(sub)) {
            return runTransactionLog(sender, tail);
        }
        if (isAdminSubCommand(sub)) {
            return runAdmin(sender, sub, tail);
        }
        // Any other first argument is handed to the balance command as-is.
        return runBalance(sender, args);
    }

    /**
     * The completions are built lazily inside the supplier, so the permission and config checks
     * run when get() is called, not when the supplier is created.
     */
    @Override
    @NotNull
    public Supplier<Collection<String>> generateCompletions(CommandSender sender, String[] args) {
        return () -> {
            if (args.length == 0) {
                return Collections.emptyList();
            }
            if (args.length == 1) {
                // A LinkedHashSet keeps public, admin and balance suggestions in insertion order
                // and drops duplicates before the final prefix filter.
                Set<String> values = new LinkedHashSet<>();
                addPublicCompletions(sender, values);
                values.addAll(filterAdminSubCommands(sender, args[0]));
                values.addAll(balanceCompletions(sender, args));
                return filter(values, args[0]);
            }

            String sub = normalize(args[0]);
            String[] tail = tail(args);
            if (isBalanceAlias(sub) && canUseBalance(sender, true)) {
                return balanceCompletions(sender, tail);
            }
            if (isBaltopAlias(sub) && canUseBaltop(sender, true)) {
                return baltopCommand.generateCompletions(sender, tail).get();
            }
            if (isLogAlias(sub) && canUseTransactionLog(sender, true)) {
                return transactionLogCommand.generateCompletions(sender, tail).get();
            }
            if (isAdminSubCommand(sub) && hasAdminPermission(sender, sub, true)) {
                return adminCompletions(sender, sub, tail);
            }
            // An unrecognised first argument is completed as balance arguments over the full
            // array, matching execute's fallback that passes the whole array to the balance
            // command.
            if (canUseBalance(sender, true)) {
                return balanceCompletions(sender, args);
            }
            return Collections.emptyList();
        };
    }

    /**
     * A refused sender still gets true, so the refusal counts as handled; only the usage-error
     * paths in the admin methods return false.
     */
    private boolean runBalance(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUseBalance(sender, false)) {
            return true;
        }
        return balanceCommand.execute(sender, args);
    }

    private boolean runBaltop(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUseBaltop(sender, false)) {
            return true;
        }
        return baltopCommand.execute(sender, args);
    }

    private boolean runTransactionLog(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUseTransactionLog(sender, false)) {
            return true;
        }
        return transactionLogCommand.execute(sender, args);
    }

    /**
     * The permission is checked before the switch, so a sender without the node for this
     * subcommand never reaches the balance-changing code.
     */
    private boolean runAdmin(@NotNull CommandSender sender, @NotNull String sub, @NotNull String[] args) {
        if (!hasAdminPermission(sender, sub, false)) {
            return true;
        }
        switch (sub) {
            case "give":
                return give(sender, args);
            case "take":
                return take(sender, args);
            case "set":
                return set(sender, args);
            case "reset":
                return reset(sender, args);
            case "rollback":
                return rollback(sender, args);
            case "reload":
                // Reload takes no further arguments; any extra ones are ignored.
                main.reload();
                lang().message(Lang::getEcoReloadSuccess).send(sender);
                return true;
            case "purge":
                return purge(sender, args);
            default:
                lang().message(Lang::getEcoUsage).send(sender);
                return true;
        }
    }

    /**
     * Expects target then amount, with any remaining words joined into an optional reason. The
     * amount must be strictly positive, and the resulting balance may reach but not exceed the
     * max: with a balance of 90 and a max of 100, giving 10 succeeds and giving 20 fails.
     */
    private boolean give(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            lang().message(Lang::getEcoUsage).send(sender);
            return false;
        }
        CTKUser target = resolveTargetOrNotify(sender, args[0]);
        if (target == null) {
            return false;
        }
        BigDecimal amount = CommandSupport.parseAmount(args[1]);
        if (CommandSupport.isNotPositive(amount)) {
            lang().message(Lang::getInvalidAmount).placeholder("input", args[1]).send(sender);
            return true;
        }
        BigDecimal current = main.getCurrency().getBalance(target);
        BigDecimal max = main.getCurrency().getEconomy().getMaxBalance();
        if (current.add(amount).compareTo(max) > 0) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }
        // An empty custom reason yields a generated "Token give by <actor>" for storage, while the
        // success message shows the language file's no-reason text instead.
        String customReason = CommandSupport.joinReason(args);
        String reason = customReason.isEmpty() ? "Token give by " + actorName(sender) : customReason;
        main.getCurrency().addBalance(sender, target, amount, reason);
        lang().message(Lang::getEcoGiveSuccess)
                .placeholder("amount", formatAmount(amount))
                .placeholder("player", target.getName())
                .placeholder("balance", formatAmount(main.getCurrency().getBalance(target)))
                .placeholder("reason", customReason.isEmpty() ? lang().getMoneyLogNoReason() : customReason)
                .send(sender);
        return true;
    }

    /**
     * Target and amount as in give. The floor check only applies when preventNegative is on:
     * taking 10 from a balance of 5 would give -5 and is refused, but with the setting off the
     * balance is allowed to go negative.
     */
    private boolean take(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            lang().message(Lang::getEcoUsage).send(sender);
            return false;
        }
        CTKUser target = resolveTargetOrNotify(sender, args[0]);
        if (target == null) {
            return false;
        }
        BigDecimal amount = CommandSupport.parseAmount(args[1]);
        if (CommandSupport.isNotPositive(amount)) {
            lang().message(Lang::getInvalidAmount).placeholder("input", args[1]).send(sender);
            return true;
        }
        BigDecimal current = main.getCurrency().getBalance(target);
        BigDecimal updated = current.subtract(amount);
        if (main.getCurrency().getEconomy().preventNegative() && updated.compareTo(BigDecimal.ZERO) < 0) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }
        String customReason = CommandSupport.joinReason(args);
        String reason = customReason.isEmpty() ? "Token take by " + actorName(sender) : customReason;
        main.getCurrency().removeBalance(sender, target, amount, reason);
        lang().message(Lang::getEcoTakeSuccess)
                .placeholder("amount", formatAmount(amount))
                .placeholder("player", target.getName())
                .placeholder("balance", formatAmount(main.getCurrency().getBalance(target)))
                .placeholder("reason", customReason.isEmpty() ? lang().getMoneyLogNoReason() : customReason)
                .send(sender);
        return true;
    }

    /**
     * Unlike give and take, zero is an accepted amount here, so set can empty a balance; negative
     * amounts and anything above the max balance are refused.
     */
    private boolean set(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            lang().message(Lang::getEcoUsage).send(sender);
            return false;
        }
        CTKUser target = resolveTargetOrNotify(sender, args[0]);
        if (target == null) {
            return false;
        }
        BigDecimal amount = CommandSupport.parseAmount(args[1]);
        if (!CommandSupport.isNonNegative(amount)) {
            lang().message(Lang::getInvalidAmount).placeholder("input", args[1]).send(sender);
            return true;
        }
        if (amount.compareTo(main.getCurrency().getEconomy().getMaxBalance()) > 0) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }
        String customReason = CommandSupport.joinReason(args);
        String reason = customReason.isEmpty() ? "Token set by " + actorName(sender) : customReason;
        main.getCurrency().setBalance(sender, target, amount, reason);
        lang().message(Lang::getEcoSetSuccess)
                .placeholder("player", target.getName())
                .placeholder("balance", formatAmount(main.getCurrency().getBalance(target)))
                .placeholder("reason", customReason.isEmpty() ? lang().getMoneyLogNoReason() : customReason)
                .send(sender);
        return true;
    }

    /**
     * Takes only a target; any extra arguments are ignored and no custom reason is possible.
     */
    private boolean reset(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 1) {
            lang().message(Lang::getEcoUsage).send(sender);
            return false;
        }
        CTKUser target = resolveTargetOrNotify(sender, args[0]);
        if (target == null) {
            return false;
        }
        // The configured starting balance is clamped first to the max balance and then, if
        // negative balances are prevented, up to zero. For example, a starting value of -5 becomes
        // 0 under preventNegative.
        BigDecimal reset = BigDecimal.valueOf(main.getCurrency().getEconomy().getStartingBalance());
        if (reset.compareTo(main.getCurrency().getEconomy().getMaxBalance()) > 0) {
            reset = main.getCurrency().getEconomy().getMaxBalance();
        }
        if (main.getCurrency().getEconomy().preventNegative() && reset.compareTo(BigDecimal.ZERO) < 0) {
            reset = BigDecimal.ZERO;
        }
        main.getCurrency().setBalance(sender, target, reset, "Token reset by " + actorName(sender));
        lang().message(Lang::getEcoResetSuccess)
                .placeholder("player", target.getName())
                .placeholder("balance", formatAmount(main.getCurrency().getBalance(target)))
                .send(sender);
        return true;
    }

    /**
     * Rollback a previously recorded transaction by creating an opposite correcting transaction.
     * The original transaction row is not deleted; it is marked as rolled back instead.
     */
    private boolean rollback(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 1) {
            lang().message(Lang::getEcoRollbackUsage).send(sender);
            return false;
        }
        long transactionId;
        // Only whole numbers within long range are accepted; a decimal such as "12.5" or an empty
        // string lands in the catch and reports an invalid number.
        try {
            transactionId = Long.parseLong(args[0]);
        } catch (Throwable throwable) {
            lang().message(Lang::getInvalidNumber).placeholder("input", args[0]).send(sender);
            return true;
        }

        Database.TransactionEntry source = main.getDatabase().getTransaction(transactionId);
        if (source == null) {
            lang().message(Lang::getEcoRollbackNotFound).placeholder("id", transactionId).send(sender);
            return true;
        }
        // Rows already marked rolled back are rejected here, so a transaction can only be reversed
        // once.
        if (main.getDatabase().isTransactionRolledBack(transactionId)) {
            lang().message(Lang::getEcoRollbackAlready).placeholder("id", transactionId).send(sender);
            return true;
        }

        CTKUser target = main.getUserManager().get(source.getUuid(), true);
        if (target == null) {
            lang().message(Lang::getPlayerNotFound).placeholder("player", source.getUuid()).send(sender);
            return true;
        }

        String reason = "Rollback of #" + transactionId + " by " + actorName(sender);
        // The absolute value is used because the reversal direction comes from the transaction
        // type, not from the sign of the stored amount.
        BigDecimal amount = source.getAmount().abs();

        // A deposit is undone by removing the same amount, refused if that would push the balance
        // below zero under preventNegative. For example, after a deposit of 50 that was partly
        // spent down to a balance of 30, the rollback would leave -20 and is refused.
        if (source.getType() == Transaction.Type.DEPOSIT) {
            BigDecimal current = main.getCurrency().getBalance(target);
            BigDecimal updated = current.subtract(amount);
            if (main.getCurrency().getEconomy().preventNegative() && updated.compareTo(BigDecimal.ZERO) < 0) {
                lang().message(Lang::getEcoRollbackConstraint).send(sender);
                return true;
            }
            main.getCurrency().removeBalance(sender, target, amount, reason);
        } else if (source.getType() == Transaction.Type.WITHDRAW) {
            BigDecimal current = main.getCurrency().getBalance(target);
            if (current.add(amount).compareTo(main.getCurrency().getEconomy().getMaxBalance()) > 0) {
                lang().message(Lang::getEcoRollbackConstraint).send(sender);
                return true;
            }
            main.getCurrency().addBalance(sender, target, amount, reason);
        } else if (source.getType() == Transaction.Type.SET) {
            // A set has no stored delta, so the balance before it is looked up from earlier
            // history for the same user. When none can be found, the rollback is reported with the
            // unsupported-type message.
            BigDecimal previous = main.getDatabase().findPreviousBalance(source.getUuid(), source.getTransactionId(), source.getCreatedAt());
            if (previous == null) {
                lang().message(Lang::getEcoRollbackUnsupportedType).placeholder("type", source.getType().name()).send(sender);
                return true;
            }
            if (main.getCurrency().getEconomy().preventNegative() && previous.compareTo(BigDecimal.ZERO) < 0) {
                lang().message(Lang::getEcoRollbackConstraint).send(sender);
                return true;
            }
            if (previous.compareTo(main.getCurrency().getEconomy().getMaxBalance()) > 0) {
                lang().message(Lang::getEcoRollbackConstraint).send(sender);
                return true;
            }
            main.getCurrency().setBalance(sender, target, previous, reason);
        } else {
            // Other transaction types cannot be rolled back.
            lang().message(Lang::getEcoRollbackUnsupportedType).placeholder("type", source.getType().name()).send(sender);
            return true;
        }

        // Console and other non-player senders are recorded with a null actor UUID.
        UUID actorUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        // The row is marked only after the balance change has been applied; a false result is
        // reported to the sender with the already-rolled-back message.
        if (!main.getDatabase().markTransactionRolledBack(transactionId, actorUuid)) {
            lang().message(Lang::getEcoRollbackAlready).placeholder("id", transactionId).send(sender);
            return true;
        }
        lang().message(Lang::getEcoRollbackSuccess)
                .placeholder("id", transactionId)
                .placeholder("player", target.getName())
                .send(sender);
        return true;
    }

    /**
     * Purge transactions older than the given number of days.
     */
    private boolean purge(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 1) {
            lang().message(Lang::getEcoPurgeUsage).send(sender);
            return false;
        }
        Integer days = CommandSupport.parsePage(args[0]);
        if (days == null || days <= 0) {
            lang().message(Lang::getInvalidNumber).placeholder("input", args[0]).send(sender);
            return true;
        }
        // The long literal makes the product a long. Thirty days is 2,592,000,000 ms, which is
        // larger than the int maximum of 2,147,483,647, so int arithmetic would overflow.
        long cutoff = System.currentTimeMillis() - (days * 86_400_000L);
        // Rows older than the cutoff are removed, and the count the database returns is echoed to
        // the sender.
        int purged = main.getDatabase().purgeTransactionsOlderThan(cutoff);
        lang().message(Lang::getEcoPurgeSuccess)
                .placeholder("count", purged)
                .placeholder("days", days)
                .send(sender);
        return true;
    }

    /**
     * Returns null after already messaging the sender, either because offline targets are disabled
     * or because no user was found; callers only need to return on null.
     */
    @Nullable
    private CTKUser resolveTargetOrNotify(@NotNull CommandSender sender, @NotNull String targetName) {
        TargetLookup lookup = resolveTarget(targetName, main.allowOfflineCommandTargets());
        if (lookup.isOfflineDisabled()) {
            lang().message(Lang::getOfflineTargetsDisabled).send(sender);
            return null;
        }
        CTKUser target = lookup.getUser();
        if (target == null) {
            lang().message(Lang::getPlayerNotFound).placeholder("player", targetName).send(sender);
        }
        return target;
    }

    /**
     * A disabled balance command is refused without any message, even when silent is false; only
     * the permission branch messages the sender. The same pattern holds for canUseBaltop and
     * canUseTransactionLog.
     */
    private boolean canUseBalance(@NotNull CommandSender sender, boolean silent) {
        if (!main.isBalanceCommandEnabled()) {
            return false;
        }
        // The permission is only required when the config asks for it; otherwise anyone may use
        // the balance command while it is enabled.
        if (main.requireBalanceCommandPermission() && !sender.hasPermission("cybertokens.command.balance")) {
            if (!silent) {
                lang().message(Lang::getNoPermission).send(sender);
            }
            return false;
        }
        return true;
    }

    private boolean canUseBaltop(@NotNull CommandSender sender, boolean silent) {
        if (!main.isBaltopCommandEnabled()) {
            return false;
        }
        if (main.requireBaltopCommandPermission() && !sender.hasPermission("cybertokens.command.baltop")) {
            if (!silent) {
                lang().message(Lang::getNoPermission).send(sender);
            }
            return false;
        }
        return true;
    }

    private boolean canUseTransactionLog(@NotNull CommandSender sender, boolean silent) {
        if (!main.isTransactionLogCommandEnabled()) {
            return false;
        }
        if (main.requireTransactionLogCommandPermission() && !sender.hasPermission("cybertokens.command.transactionlog")) {
            if (!silent) {
                lang().message(Lang::getNoPermission).send(sender);
            }
            return false;
        }
        return true;
    }

    /**
     * The silent flag is true on completion paths so that typing does not send no-permission
     * messages.
     */
    private boolean hasAdminPermission(@NotNull CommandSender sender, @NotNull String sub, boolean silent) {
        if (sender.hasPermission(PERMISSION + "." + sub)) {
            return true;
        }
        if (!silent) {
            lang().message(Lang::getNoPermission).send(sender);
        }
        return false;
    }

    /**
     * Any single admin node is enough for this check; it only decides whether a bare command shows
     * the usage text instead of the sender's balance.
     */
    private boolean hasAnyAdminPermission(@NotNull CommandSender sender) {
        for (String sub : ADMIN_SUBCOMMANDS) {
            if (sender.hasPermission(PERMISSION + "." + sub)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suggestions are given only for the first argument after the subcommand. Give, take, set and
     * reset offer player names, rollback offers transaction ids for the sender's own user, and the
     * remaining positions and subcommands offer nothing.
     */
    @NotNull
    private Collection<String> adminCompletions(@NotNull CommandSender sender, @NotNull String sub, @NotNull String[] args) {
        if (args.length == 1) {
            if (sub.equals("give") || sub.equals("take") || sub.equals("set") || sub.equals("reset")) {
                return playerCompletions(args[0]);
            }
            if (sub.equals("rollback")) {
                CTKUser actor = resolveSenderUser(sender);
                // Without a resolved user for the sender there is nothing to base transaction-id
                // suggestions on, so the list stays empty.
                if (actor == null) {
                    return Collections.emptyList();
                }
                return CommandSupport.transactionIdCompletions(main, actor, args[0]);
            }
        }
        return Collections.emptyList();
    }

    /**
     * About and info are always offered; the other public entries appear only when the matching
     * command is enabled and permitted. The version alias is accepted by execute but not suggested
     * here.
     */
    private void addPublicCompletions(@NotNull CommandSender sender, @NotNull Set<String> values) {
        values.add("about");
        values.add("info");
        if (canUseBalance(sender, true)) {
            values.add("balance");
        }
        if (canUseBaltop(sender, true)) {
            values.add("baltop");
        }
        if (canUseTransactionLog(sender, true)) {
            values.add("log");
        }
    }

    /**
     * The about lines use ampersand colour codes, and the result of the loaded sender's send call
     * becomes the command's return value.
     */
    private boolean sendAbout(@NotNull CommandSender sender) {
        return main.getLibrary().getLoadedSender().copy().setTargets(sender).send(Arrays.asList(
                "&e&lCyber&f&lTokens &fv" + main.getDescription().getVersion() + "&7.",
                "&7Server: &f" + serverInfo(),
                "&7Authors: &f" + String.join(", ", main.getDescription().getAuthors()),
                "&7Database: &f" + main.getDatabase().isConnected() + " &7(type: &f" + main.getDatabase().getConfig().getType().name() + "&7)",
                "&7Currency: &f" + main.getCurrency().getName(false) + " &7(symbol: &f" + main.getCurrency().getSymbol() + "&7)",
                "&7Config: &fbalance " + main.isBalanceCommandEnabled() + "&7, &fbaltop " + main.isBaltopCommandEnabled()
                        + "&7, &ftransaction-log " + main.isTransactionLogCommandEnabled(),
                "&7Offline targets: &f" + main.allowOfflineCommandTargets() + " &7(completions: &f" + main.allowOfflineCompletions() + "&7)"
        ));
    }

    /**
     * An empty token lists every admin subcommand the sender holds a permission for; otherwise
     * only names starting with the lowercased token are kept.
     */
    @NotNull
    private Collection<String> filterAdminSubCommands(@NotNull CommandSender sender, @Nullable String token) {
        String filter = normalize(token);
        List<String> values = new ArrayList<>();
        for (String name : ADMIN_SUBCOMMANDS) {
            if (!sender.hasPermission(PERMISSION + "." + name)) {
                continue;
            }
            if (!filter.isEmpty() && !name.startsWith(filter)) {
                continue;
            }
            values.add(name);
        }
        return values;
    }

    @NotNull
    private Collection<String> balanceCompletions(@NotNull CommandSender sender, @NotNull String[] args) {
        if (!canUseBalance(sender, true)) {
            return Collections.emptyList();
        }
        return balanceCommand.generateCompletions(sender, args).get();
    }

    /**
     * Matching is case-insensitive because both the token and each value are lowercased before the
     * prefix comparison, while the returned values keep their original case.
     */
    @NotNull
    private static List<String> filter(@NotNull Collection<String> values, @Nullable String token) {
        String filter = normalize(token);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (!filter.isEmpty() && !value.toLowerCase(Locale.ENGLISH).startsWith(filter)) {
                continue;
            }
            filtered.add(value);
        }
        return filtered;
    }

    @NotNull
    private static String normalize(@Nullable String value) {
        // A null value becomes an empty string, so callers never need their own null check and an
        // empty filter matches everything.
        return StringUtils.defaultString(value).toLowerCase(Locale.ENGLISH);
    }

    private static boolean isBalanceAlias(@NotNull String value) {
        return value.equals("balance") || value.equals("bal") || value.equals("money");
    }

    private static boolean isBaltopAlias(@NotNull String value) {
        return value.equals("baltop") || value.equals("bal-top") || value.equals("top");
    }

    private static boolean isLogAlias(@NotNull String value) {
        return value.equals("log") || value.equals("transaction-log") || value.equals("transactions")
                || value.equals("money-log") || value.equals("balance-log");
    }

    private static boolean isAboutAlias(@NotNull String value) {
        return value.equals("about") || value.equals("info") || value.equals("version");
    }

    private static boolean isAdminSubCommand(@NotNull String value) {
        for (String sub : ADMIN_SUBCOMMANDS) {
            if (sub.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fresh empty array for zero or one argument, so delegates always receive a non-null
     * array.
     */
    @NotNull
    private static String[] tail(@NotNull String[] args) {
        if (args.length <= 1) {
            return new String[0];
        }
        String[] values = new String[args.length - 1];
        System.arraycopy(args, 1, values, 0, values.length);
        return values;
    }

    @NotNull
    private static String serverInfo() {
        // Reports "Unknown" when the static server reference is null instead of failing the about
        // screen.
        return VNC.SERVER != null ? VNC.SERVER.getImplementationVersion() : "Unknown";
    }

}
