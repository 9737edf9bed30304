/*
 * Holds the plugin's user-facing texts. Each text starts with a built-in default and is
 * overwritten from the lang file's "lang" section on every reload. The constructor opens the file,
 * writes its defaults and calls reload. Reload reads the prefix, pushes it to the library,
 * refreshes each message field and then counts the leaf keys. Lombok generates public getters for
 * the message fields, so callers pass method references such as Lang::getPaySelf to message(),
 * which wraps the chosen lines in a Message for placeholder filling and sending.
 */
package com.obrarix.ctk.cache;

import com.obrarix.ctk.CyberTokens;
import com.obrarix.libs.file.ConfigurableFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

@Getter
public class Lang {

    /**
     * The getter is package-private; Message, in this package, uses it to reach the library's
     * loaded sender.
     */
    @Getter(AccessLevel.PACKAGE)
    private final CyberTokens main;
    /**
     * No getter is generated, so the file is only reachable from inside this class through reload
     * and the constructor.
     */
    @Getter(AccessLevel.NONE)
    private final ConfigurableFile file;

    /**
     * Java runs the field initializers below before this body, even though they appear later in
     * the source, so the first reload already has the built-in defaults to fall back on.
     */
    public Lang(CyberTokens main) {
        this.main = main;
        ConfigurableFile fileTemp;
        try {
            fileTemp = new ConfigurableFile(main, "lang");
        } catch (Exception e) {
            // Any failure while opening the lang file is rethrown as an IllegalStateException, so
            // construction stops instead of leaving the final file field unset.
            throw new IllegalStateException("Could not load lang.yml", e);
        }
        this.file = fileTemp;
        // This call sits outside the try, so any exception it throws leaves the constructor
        // without being wrapped.
        fileTemp.saveDefaults();
        // Reload runs last, after the file exists and its defaults have been written, so the
        // lookups read real content.
        reload();
    }

    /**
     * This is the wall-clock time of the last reload attempt, recorded even when the attempt
     * failed. It is volatile because reload is synchronized but the generated getter is not.
     */
    private volatile long lastReloadDurationMs = 0L;
    /**
     * This is the number of leaf entries under "lang" after the last reload that got past every
     * field assignment. A reload that throws earlier leaves the previous count in place.
     */
    private volatile int loadedValueCount = 0;

    private String prefix = "&eCyberTokens &8>&r";

    private List<String> noPermission = asList("{p} &cYou don't have permission to use this command!");
    private List<String> playerOnly = asList("{p} &cOnly players can use this command!");
    private List<String> playerNotFound = asList("{p} &cPlayer not found: &f{player}");
    private List<String> playerNotOnline = asList("{p} &cPlayer &f{player} &cis not online!");
    private List<String> offlineTargetsDisabled = asList("{p} &cOffline targets are disabled for this command.");
    private List<String> invalidNumber = asList("{p} &cInvalid number: &f{input}");
    private List<String> invalidAmount = asList("{p} &cInvalid amount: &f{input}");
    private List<String> invalidPage = asList("{p} &cInvalid page: &f{page}");
    private List<String> databaseError = asList("{p} &cA database error occurred. Check console.");
    private List<String> operationFailed = asList("{p} &cCould not complete this action.");
    private String consoleAdmin = "Console Admin";

    private List<String> moneyUsage = asList("{p} &7Usage: &e/balance [player]");
    private List<String> moneySelf = asList("{p} &eYour balance: &f{balance}");
    private List<String> moneyOther = asList("{p} &f{player}'s &ebalance: &f{balance}");
    private List<String> moneyOtherNoPermission = asList("{p} &cYou don't have permission to check other balances.");

    private List<String> payUsage = asList("{p} &7Usage: &e/pay <player> <amount> [reason...]");
    private List<String> paySelf = asList("{p} &cYou cannot pay yourself.");
    private List<String> payMin = asList("{p} &cMinimum payment is &f{amount}&c.");
    private List<String> payMax = asList("{p} &cMaximum payment is &f{amount}&c.");
    private List<String> payInsufficient = asList("{p} &cYou don't have enough balance. Current: &f{balance}");
    private List<String> payCooldown = asList("{p} &cYou must wait &f{seconds}s &cbefore paying again.");
    private List<String> payOfflineDisabled = asList("{p} &cPaying offline players is disabled.");
    private List<String> payTaxApplied = asList("{p} &7Tax applied: &f{tax}");
    private List<String> paySuccessSender = asList("{p} &eYou sent &f{amount} &eto &f{player}&e. New balance: &f{balance} &7| &f{reason}");
    private List<String> paySuccessReceiver = asList("{p} &eYou received &f{amount} &efrom &f{player}&e. New balance: &f{balance} &7| &f{reason}");

    private List<String> baltopUsage = asList("{p} &7Usage: &e/token baltop [page]");
    private List<String> baltopHeader = asList("&e&lTop Balances &7(Page &f{page}&7/&f{max_page}&7)");
    private List<String> baltopEntry = asList("&e#{rank} &f{player} &7- &e{balance}");
    private List<String> baltopEmpty = asList("&7No balances found for this page.");

    private List<String> moneyLogUsage = asList("{p} &7Usage: &e/token log [page] [player]");
    private List<String> moneyLogOtherNoPermission = asList("{p} &cYou don't have permission to view other logs.");
    private List<String> moneyLogHeader = asList("{p} &e&lTransaction Log: &f{player} &7(Page &f{page}&7/&f{max_page}&7)");
    private List<String> moneyLogEntry = asList("{p} &8#{id} &7[{date}] &f{type} &7| &e{amount} &7| &e{balance} &7| &f{reason} {rollback}");
    private List<String> moneyLogEmpty = asList("{p} &7No transactions found for this page.");
    private String moneyLogNoReason = "No reason";
    private String moneyLogRolledBack = "&c(rolled back)";

    /**
     * Each element is sent as its own line of the help block. The separator rules are runs of the
     * horizontal-bar character drawn with the &m strikethrough colour code.
     */
    private List<String> ecoUsage = asList(
            "&8&m\u2015\u2015\u2015\u2015\u2015&8<&e&l Cyber&f&lTokens &8>&8&m\u2015\u2015\u2015\u2015\u2015",
            "&8> &e/token give <player> <amount> [reason] &fAdd balance.",
            "&8> &e/token take <player> <amount> [reason] &fRemove balance.",
            "&8> &e/token set <player> <amount> [reason] &fSet balance.",
            "&8> &e/token reset <player> &fReset to starting balance.",
            "&8&m\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015",
            "&8> &e/token rollback <transactionId> &fRollback a transaction.",
            "&8> &e/token reload &fReload the plugin.",
            "&8> &e/token purge <days> &fDelete old transactions.",
            "&8&m\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015\u2015"
    );
    private List<String> ecoGiveSuccess = asList("{p} &eAdded &f{amount} &eto &f{player}&e. New balance: &f{balance} &7| &f{reason}");
    private List<String> ecoTakeSuccess = asList("{p} &eRemoved &f{amount} &efrom &f{player}&e. New balance: &f{balance} &7| &f{reason}");
    private List<String> ecoSetSuccess = asList("{p} &eSet &f{player}&e balance to &f{balance} &7| &f{reason}");
    private List<String> ecoResetSuccess = asList("{p} &eReset &f{player}&e balance to &f{balance}");
    private List<String> ecoRollbackUsage = asList("{p} &7Usage: &e/token rollback <transactionId>");
    private List<String> ecoRollbackNotFound = asList("{p} &cTransaction not found: &f{id}");
    private List<String> ecoRollbackAlready = asList("{p} &cTransaction &f{id} &chas already been rolled back.");
    private List<String> ecoRollbackUnsupportedType = asList("{p} &cCannot rollback transaction type: &f{type}");
    private List<String> ecoRollbackConstraint = asList("{p} &cRollback cannot be applied due to economy constraints.");
    private List<String> ecoRollbackSuccess = asList("{p} &eRolled back transaction &f{id} &efor &f{player}&e.");
    private List<String> ecoReloadSuccess = asList("{p} &eCyberTokens configuration reloaded.");
    private List<String> ecoPurgeUsage = asList("{p} &7Usage: &e/token purge <days>");
    private List<String> ecoPurgeSuccess = asList("{p} &ePurged &f{count} &etransactions older than &f{days} &edays.");

    /**
     * Each key is read with the field's current value as its fallback. Before the first load that
     * fallback is the built-in default; afterwards it is whatever the previous reload stored. Any
     * Throwable is caught and only logged. Fields assigned before the failure keep their new
     * values and later ones keep their old values, so a failed reload can leave a mix of the two.
     */
    public synchronized void reload() {
        long start = System.currentTimeMillis();
        try {
            file.reload();

            // One expression assigns the field and hands the same value to the library, so both
            // hold the prefix read in this pass.
            main.getLibrary().setLangPrefix(prefix = file.get("lang.prefix", prefix));

            // Multi-line entries are read through toStringList, while single-string entries such
            // as consoleAdmin, moneyLogNoReason and moneyLogRolledBack go through get.
            noPermission = file.toStringList("lang.no-permission", noPermission);
            playerOnly = file.toStringList("lang.player-only", playerOnly);
            playerNotFound = file.toStringList("lang.player-not-found", playerNotFound);
            playerNotOnline = file.toStringList("lang.player-not-online", playerNotOnline);
            offlineTargetsDisabled = file.toStringList("lang.offline-targets-disabled", offlineTargetsDisabled);
            invalidNumber = file.toStringList("lang.invalid-number", invalidNumber);
            invalidAmount = file.toStringList("lang.invalid-amount", invalidAmount);
            invalidPage = file.toStringList("lang.invalid-page", invalidPage);
            databaseError = file.toStringList("lang.database-error", databaseError);
            operationFailed = file.toStringList("lang.operation-failed", operationFailed);
            consoleAdmin = file.get("lang.console-admin", consoleAdmin);

            moneyUsage = file.toStringList("lang.commands.money.usage", moneyUsage);
            moneySelf = file.toStringList("lang.commands.money.self", moneySelf);
            moneyOther = file.toStringList("lang.commands.money.other", moneyOther);
            moneyOtherNoPermission = file.toStringList("lang.commands.money.other-no-permission", moneyOtherNoPermission);

            payUsage = file.toStringList("lang.commands.pay.usage", payUsage);
            paySelf = file.toStringList("lang.commands.pay.self", paySelf);
            payMin = file.toStringList("lang.commands.pay.min", payMin);
            payMax = file.toStringList("lang.commands.pay.max", payMax);
            payInsufficient = file.toStringList("lang.commands.pay.insufficient", payInsufficient);
            payCooldown = file.toStringList("lang.commands.pay.cooldown", payCooldown);
            payOfflineDisabled = file.toStringList("lang.commands.pay.offline-disabled", payOfflineDisabled);
            payTaxApplied = file.toStringList("lang.commands.pay.tax-applied", payTaxApplied);
            paySuccessSender = file.toStringList("lang.commands.pay.success-sender", paySuccessSender);
            paySuccessReceiver = file.toStringList("lang.commands.pay.success-receiver", paySuccessReceiver);

            baltopUsage = file.toStringList("lang.commands.baltop.usage", baltopUsage);
            baltopHeader = file.toStringList("lang.commands.baltop.header", baltopHeader);
            baltopEntry = file.toStringList("lang.commands.baltop.entry", baltopEntry);
            baltopEmpty = file.toStringList("lang.commands.baltop.empty", baltopEmpty);

            // The inner call's result is the fallback of the outer one. The transaction-log key is
            // therefore tried first, then the money-log key, then the current value. For example,
            // a file that sets only the money-log usage key ends up supplying that value.
            moneyLogUsage = file.toStringList("lang.commands.transaction-log.usage", file.toStringList("lang.commands.money-log.usage", moneyLogUsage));
            moneyLogOtherNoPermission = file.toStringList("lang.commands.transaction-log.other-no-permission", file.toStringList("lang.commands.money-log.other-no-permission", moneyLogOtherNoPermission));
            moneyLogHeader = file.toStringList("lang.commands.transaction-log.header", file.toStringList("lang.commands.money-log.header", moneyLogHeader));
            moneyLogEntry = file.toStringList("lang.commands.transaction-log.entry", file.toStringList("lang.commands.money-log.entry", moneyLogEntry));
            moneyLogEmpty = file.toStringList("lang.commands.transaction-log.empty", file.toStringList("lang.commands.money-log.empty", moneyLogEmpty));
            moneyLogNoReason = file.get("lang.commands.transaction-log.no-reason", file.get("lang.commands.money-log.no-reason", moneyLogNoReason));
            moneyLogRolledBack = file.get("lang.commands.transaction-log.rolled-back", file.get("lang.commands.money-log.rolled-back", moneyLogRolledBack));

            ecoUsage = file.toStringList("lang.commands.token.usage", ecoUsage);
            ecoGiveSuccess = file.toStringList("lang.commands.token.give-success", ecoGiveSuccess);
            ecoTakeSuccess = file.toStringList("lang.commands.token.take-success", ecoTakeSuccess);
            ecoSetSuccess = file.toStringList("lang.commands.token.set-success", ecoSetSuccess);
            ecoResetSuccess = file.toStringList("lang.commands.token.reset-success", ecoResetSuccess);
            // The nested rollback.<name> key is tried first, then the flat rollback-<name> key,
            // then the current value.
            ecoRollbackUsage = file.toStringList("lang.commands.token.rollback.usage", file.toStringList("lang.commands.token.rollback-usage", ecoRollbackUsage));
            ecoRollbackNotFound = file.toStringList("lang.commands.token.rollback.not-found", file.toStringList("lang.commands.token.rollback-not-found", ecoRollbackNotFound));
            ecoRollbackAlready = file.toStringList("lang.commands.token.rollback.already", file.toStringList("lang.commands.token.rollback-already", ecoRollbackAlready));
            ecoRollbackUnsupportedType = file.toStringList("lang.commands.token.rollback.unsupported-type", file.toStringList("lang.commands.token.rollback-unsupported-type", ecoRollbackUnsupportedType));
            ecoRollbackConstraint = file.toStringList("lang.commands.token.rollback.constraint", file.toStringList("lang.commands.token.rollback-constraint", ecoRollbackConstraint));
            ecoRollbackSuccess = file.toStringList("lang.commands.token.rollback.success", file.toStringList("lang.commands.token.rollback-success", ecoRollbackSuccess));
            ecoReloadSuccess = file.toStringList("lang.commands.token.reload-success", ecoReloadSuccess);
            ecoPurgeUsage = file.toStringList("lang.commands.token.purge-usage", ecoPurgeUsage);
            ecoPurgeSuccess = file.toStringList("lang.commands.token.purge-success", ecoPurgeSuccess);

            // This runs only after every field has been assigned. countLeafValues accepts a null
            // section and returns 0 for it, so a file without a lang section counts as zero
            // values.
            loadedValueCount = countLeafValues(file.getSection("lang"));
        } catch (Throwable t) {
            // Only the exception message is logged, not the stack trace. The exception is
            // swallowed, so callers of reload cannot tell that it failed.
            main.getLogger().warning("Could not reload lang.yml correctly: " + t.getMessage());
        } finally {
            // This runs on both success and failure. Math.max clamps the duration to zero if the
            // system clock moves backwards between the two readings.
            lastReloadDurationMs = Math.max(0L, System.currentTimeMillis() - start);
        }
    }

    /**
     * Starts a fresh Message bound to this Lang and adds the lines the function selects, as in
     * lang.message(Lang::getPaySelf). Targets and placeholders are then set on the returned object
     * before send.
     */
    public Message message(Function<Lang, List<String>> function) {
        return new Message(this).list(function);
    }

    /**
     * Returns a new ArrayList on every path, empty for a null or zero-length argument. Each
     * default field therefore gets its own list instead of a view over the varargs array.
     */
    private static List<String> asList(String... messages) {
        List<String> values = new ArrayList<>();
        if (messages == null || messages.length == 0) {
            return values;
        }
        Collections.addAll(values, messages);
        return values;
    }

    /**
     * Counts non-section entries recursively. getKeys(false) lists only direct children, and each
     * child section is descended into instead of counted. For example, prefix plus
     * commands.pay.usage and commands.pay.self gives 1 + 2 = 3.
     */
    private int countLeafValues(@Nullable ConfigurationSection section) {
        if (section == null) {
            return 0;
        }
        int count = 0;
        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                count += countLeafValues(section.getConfigurationSection(key));
            } else {
                count++;
            }
        }
        return count;
    }
}
