/*
 * Lets a player send an amount of the currency to another user, including offline users when both
 * the global setting and the payment settings allow it. execute runs a fixed chain of checks and
 * stops at the first one that fails, sending a message: player sender, argument count, positive
 * amount, target lookup, not self, configured limits, cooldown, sender balance, net amount after
 * tax, and receiver balance limit. Once all checks pass, it transfers the net amount, removes any
 * tax from the sender as a separate transaction, records the cooldown and messages both sides.
 * Cooldown times are kept in memory in a map shared by every call on this instance.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.currency.Transaction;
import com.obrarix.ctk.currency.settings.payment.Payments;
import com.obrarix.ctk.currency.settings.payment.Tax;
import com.obrarix.ctk.user.CTKUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

final class PayCommand extends AbstractCommand {

    private static final String PERMISSION = "cybertokens.command.pay";

    /**
     * Sender UUID mapped to the millisecond time of their last payment that completed; it is
     * written only after the transfer and tax succeed, so a rejected attempt never starts a
     * cooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    PayCommand() {
        super("pay", PERMISSION);
        setDescription("Transfer balance to another player");
        addAliases("transfer");
    }

    @Override
    public boolean execute(@NotNull CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            lang().message(Lang::getPlayerOnly).send(sender);
            return true;
        }

        if (args.length < 2) {
            lang().message(Lang::getPayUsage).send(sender);
            return true;
        }

        Player player = (Player) sender;
        String targetName = args[0];
        BigDecimal amount = CommandSupport.parseAmount(args[1]);
        if (CommandSupport.isNotPositive(amount)) {
            lang().message(Lang::getInvalidAmount).placeholder("input", args[1]).send(sender);
            return true;
        }

        boolean globalOffline = main.allowOfflineCommandTargets();
        Payments payments = main.getCurrency().getPayments();
        // Offline targets are accepted only when both switches are on.
        boolean payOffline = globalOffline && payments.allowOffline();
        TargetLookup lookup = resolveTarget(targetName, payOffline);
        CTKUser target = lookup.getUser();
        // A null user with isOfflineDisabled set gets its own message instead of the generic
        // not-found one.
        if (target == null) {
            if (lookup.isOfflineDisabled()) {
                lang().message(Lang::getPayOfflineDisabled).send(sender);
                return true;
            }
            lang().message(Lang::getPlayerNotFound).placeholder("player", targetName).send(sender);
            return true;
        }
        if (target.getUuid().equals(player.getUniqueId())) {
            lang().message(Lang::getPaySelf).send(sender);
            return true;
        }

        // Both bounds are inclusive: an amount equal to min or max passes.
        BigDecimal min = BigDecimal.valueOf(payments.getMinimum());
        BigDecimal max = BigDecimal.valueOf(payments.getMaximum());
        if (amount.compareTo(min) < 0) {
            lang().message(Lang::getPayMin)
                  .placeholder("amount", formatAmount(min))
                  .send(sender);
            return true;
        }
        if (amount.compareTo(max) > 0) {
            lang().message(Lang::getPayMax)
                  .placeholder("amount", formatAmount(max))
                  .send(sender);
            return true;
        }

        // A negative configured cooldown is clamped to zero, which skips the whole check.
        int cooldown = Math.max(0, payments.getCooldown());
        if (cooldown > 0) {
            long now = System.currentTimeMillis();
            Long previous = cooldowns.get(player.getUniqueId());
            if (previous != null) {
                long elapsed = now - previous;
                long required = cooldown * 1000L;
                // Example: with a 5 s cooldown and 1200 ms elapsed, required is 5000 and left is
                // (3800 + 999) / 1000 = 4 seconds.
                if (elapsed < required) {
                    // remaining seconds, rounded up
                    long left = (required - elapsed + 999L) / 1000L;
                    lang().message(Lang::getPayCooldown)
                          .placeholder("seconds", left)
                          .send(sender);
                    return true;
                }
            }
        }

        CTKUser user = main.getUserManager().get(player.getUniqueId(), true);
        if (user == null) {
            lang().message(Lang::getDatabaseError).send(sender);
            return true;
        }

        // Compared against the gross amount, because the sender loses both the net transfer and
        // the tax.
        BigDecimal balance = main.getCurrency().getBalance(user);
        if (balance.compareTo(amount) < 0) {
            lang().message(Lang::getPayInsufficient)
                  .placeholder("balance", formatAmount(balance))
                  .send(sender);
            return true;
        }

        // Tax is taken out of the amount rather than added to it: with amount 100 and 5% tax, the
        // receiver gets 95 and the sender loses 100 in total.
        BigDecimal tax = calculateTax(payments.getTax(), amount);
        BigDecimal receiverAmount = amount.subtract(tax);
        // calculateTax caps the tax at the amount, so a tax equal to the amount leaves zero here
        // and the payment is refused.
        if (receiverAmount.compareTo(BigDecimal.ZERO) <= 0) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }

        BigDecimal maxBalance = main.getCurrency().getEconomy().getMaxBalance();
        BigDecimal receiverBalance = main.getCurrency().getBalance(target);
        // Refused if the net amount would push the receiver above the economy's maximum balance.
        if (receiverBalance.add(receiverAmount).compareTo(maxBalance) > 0) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }

        String reason = CommandSupport.joinReason(args);
        String senderReason = buildReason("To " + target.getName(), reason);
        String receiverReason = buildReason("From " + player.getName(), reason);
        String displayReason = reason.isEmpty() ? lang().getMoneyLogNoReason() : reason;

        // Only the net amount moves here; the tax is removed from the sender in a second
        // transaction below.
        Transaction receiverTransaction = main.getCurrency().transferBalance(player, target, receiverAmount, receiverReason);
        if (!receiverTransaction.isSuccessful()) {
            lang().message(Lang::getOperationFailed).send(sender);
            return true;
        }

        if (tax.compareTo(BigDecimal.ZERO) > 0) {
            // The tax is logged with the sender-side reason plus a "| Tax" suffix.
            Transaction taxTransaction = main.getCurrency().removeBalance(player, user, tax, senderReason + " | Tax");
            if (!taxTransaction.isSuccessful()) {
                lang().message(Lang::getOperationFailed).send(sender);
                return true;
            }
        }

        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());

        // Read again after both transactions, so the balance shown reflects the transfer and the
        // tax.
        BigDecimal newSenderBalance = main.getCurrency().getBalance(user);
        lang().message(Lang::getPaySuccessSender)
              .placeholder("amount", formatAmount(amount))
              .placeholder("player", target.getName())
              .placeholder("balance", formatAmount(newSenderBalance))
              .placeholder("reason", displayReason)
              .send(sender);
        if (tax.compareTo(BigDecimal.ZERO) > 0) {
            lang().message(Lang::getPayTaxApplied)
                  .placeholder("tax", formatAmount(tax))
                  .send(sender);
        }

        Player receiver = target.getPlayer();
        // The receiver is told only when online.
        if (receiver != null && !receiver.getUniqueId().equals(player.getUniqueId())) {
            lang().message(Lang::getPaySuccessReceiver)
                  .placeholder("amount", formatAmount(receiverAmount))
                  .placeholder("player", player.getName())
                  .placeholder("balance", formatAmount(main.getCurrency().getBalance(target)))
                  .placeholder("reason", displayReason)
                  .send(receiver);
        }
        return true;
    }

    @Override
    @NotNull
    public Supplier<Collection<String>> generateCompletions(CommandSender sender, String[] args) {
        // The list is built lazily inside the supplier; only the first argument gets player-name
        // suggestions, and defaultString turns a null argument into an empty prefix.
        return () -> {
            if (args.length != 1) {
                return Collections.emptyList();
            }
            return playerCompletions(StringUtils.defaultString(args[0]));
        };
    }

    @NotNull
    private static BigDecimal calculateTax(@NotNull Tax tax, @NotNull BigDecimal amount) {
        // A disabled tax makes the receiver get the full amount.
        if (!tax.isEnabled()) {
            return BigDecimal.ZERO;
        }

        // The percent becomes a fraction rounded HALF_UP to 8 decimal places, for example 2.5
        // gives 0.02500000.
        BigDecimal percentage = BigDecimal.valueOf(tax.getPercent()).divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
        BigDecimal raw = amount.multiply(percentage);
        BigDecimal min = BigDecimal.valueOf(tax.getMinimum());
        BigDecimal max = BigDecimal.valueOf(tax.getMaximum());
        // The clamps run in order: minimum, then maximum, then the amount, then zero. So if the
        // minimum exceeds the maximum, the maximum wins. Example: amount 10 at 5% gives 0.5, which
        // a minimum of 1 raises to 1.
        if (raw.compareTo(min) < 0) {
            raw = min;
        }
        if (raw.compareTo(max) > 0) {
            raw = max;
        }
        if (raw.compareTo(amount) > 0) {
            raw = amount;
        }
        return raw.max(BigDecimal.ZERO);
    }

    @NotNull
    private static String buildReason(@NotNull String base, @NotNull String reason) {
        // An empty reason leaves only the base, for example "To X"; otherwise "To X | rent".
        return reason.isEmpty() ? base : base + " | " + reason;
    }
}
