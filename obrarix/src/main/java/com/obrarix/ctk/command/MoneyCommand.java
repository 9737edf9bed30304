/*
 * Shows balances: with no argument, the player's own balance; with a name, another player's
 * balance, which needs the other permission. A setting can switch off the base permission so
 * anyone may run the command, but the other permission is still checked on its own. Finding the
 * target goes through resolveTarget, which lets the command tell an unknown player apart from a
 * known one blocked because offline targets are off.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.user.CTKUser;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

final class MoneyCommand extends AbstractCommand {

    static final String PERM_BASE = "cybertokens.command.balance";
    static final String PERM_OTHER = "cybertokens.command.balance.other";

    MoneyCommand() {
        super("balance", PERM_BASE);
        setDescription("Shows your balance or another player's balance");
        addAliases("bal", "money");
    }

    @Override
    public boolean isPermitted(final CommandSender sender, final boolean log) {
        // With the setting off, every sender is allowed and no permission message is sent.
        if (!main.requireBalanceCommandPermission()) return true;
        return super.isPermitted(sender, log);
    }

    @Override
    public boolean execute(@NotNull final CommandSender sender, final String @NotNull [] args) {
        if (args.length == 0) {
            // The console has no balance of its own, so it gets the usage message.
            if (!(sender instanceof Player)) {
                lang().message(Lang::getMoneyUsage).send(sender);
                return true;
            }
            final CTKUser user = resolveSenderUser(sender);
            // A player whose user record cannot be resolved is told there was a database error.
            if (user == null) {
                lang().message(Lang::getDatabaseError).send(sender);
                return true;
            }
            final String balance = formatAmount(main.getCurrency().getBalance(user));
            lang().message(Lang::getMoneySelf).placeholder("balance", balance).send(sender);
            return true;
        }

        // Any argument needs the other permission, even the sender's own name.
        if (!sender.hasPermission(PERM_OTHER)) {
            lang().message(Lang::getMoneyOtherNoPermission).send(sender);
            return true;
        }

        final boolean allowOffline = main.allowOfflineCommandTargets();
        final String name = args[0];
        final TargetLookup lookup = resolveTarget(name, allowOffline);
        final CTKUser target = lookup.getUser();
        if (target == null) {
            if (lookup.isOfflineDisabled()) {
                lang().message(Lang::getOfflineTargetsDisabled).send(sender);
                return true;
            }
            // The message repeats the name as typed, because no user was found to take a name
            // from.
            lang().message(Lang::getPlayerNotFound).placeholder("player", name).send(sender);
            return true;
        }

        final String balance = formatAmount(main.getCurrency().getBalance(target));
        lang().message(Lang::getMoneyOther)
                .placeholder("player", target.getName())
                .placeholder("balance", balance)
                .send(sender);
        return true;
    }

    @Override
    @NotNull
    public Supplier<Collection<String>> generateCompletions(final CommandSender sender, final String[] args) {
        return () -> {
            if (args.length != 1) {
                return Collections.emptyList();
            }
            // Without the other permission, no names are suggested, just as execute would refuse
            // the command.
            if (!sender.hasPermission(PERM_OTHER)) {
                return Collections.emptyList();
            }
            return playerCompletions(StringUtils.defaultString(args[0]));
        };
    }
}
