/*
 * Runs the shared part of this package's commands: each is bound to the plugin singleton, always
 * reports itself enabled and overriding, and is gated by one permission string. Subclasses use the
 * helpers here, which pass the plugin instance on to CommandSupport for amount text, name
 * completion and user lookup, and read messages from the plugin's Lang. resolveTarget wraps a
 * lookup in a TargetLookup so a caller can tell an unknown name apart from a known player who is
 * blocked only because offline targets are off.
 */
package com.obrarix.ctk.command;

import com.obrarix.ctk.CyberTokens;
import com.obrarix.ctk.cache.Lang;
import com.obrarix.ctk.user.CTKUser;
import com.obrarix.libs.command.BukkitCommand;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractCommand extends BukkitCommand {

    /**
     * The same instance that the constructor passes to the superclass, kept so subclasses can
     * reach the language, currency, database and settings.
     */
    final CyberTokens main;

    AbstractCommand(@NotNull final String name, @NotNull final String permission) {
        super(CyberTokens.getInstance(), name, permission);
        main = CyberTokens.getInstance();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isOverriding() {
        return true;
    }

    @Override
    public boolean isPermitted(final CommandSender sender, final boolean log) {
        final String permission = getPermission();
        // A blank permission lets every sender through. A refusal sends the no-permission message
        // when log is true, as running the command asks; a silent check sends nothing.
        final boolean allowed = StringUtils.isBlank(permission) || sender.hasPermission(permission);
        if (!allowed && log) {
            main.getLang().message(Lang::getNoPermission).send(sender);
        }
        return allowed;
    }

    @NotNull
    protected final Lang lang() {
        return main.getLang();
    }

    @NotNull
    protected final String formatAmount(@NotNull final BigDecimal amount) {
        return CommandSupport.formatAmount(main, amount);
    }

    @NotNull
    protected final List<String> playerCompletions(@Nullable final String token) {
        return CommandSupport.playerCompletions(main, StringUtils.defaultString(token));
    }

    @Nullable
    protected final CTKUser resolveUser(@NotNull final String name, final boolean allowOfflineTargets) {
        return CommandSupport.resolveUser(main, name, allowOfflineTargets);
    }

    /**
     * Tries resolveUser first. On a miss with offline targets off, a name the server knows
     * (online, or played before) that has no exact-name online player gives offlineDisabled.
     * Example: a player who logged out earlier, looked up with allowOfflineTargets false, has no
     * exact online match, so resolveUser returns null; hasPlayedBefore is true, so the result is
     * offlineDisabled.
     */
    @NotNull
    protected final TargetLookup resolveTarget(@NotNull final String name, final boolean allowOfflineTargets) {
        final CTKUser user = resolveUser(name, allowOfflineTargets);
        if (user != null) {
            return TargetLookup.found(user);
        }
        if (!allowOfflineTargets) {
            final OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if ((offline.isOnline() || offline.hasPlayedBefore()) && Bukkit.getPlayerExact(name) == null) {
                return TargetLookup.offlineDisabled();
            }
        }
        return TargetLookup.notFound();
    }

    /**
     * Console and other non-player senders get null, so callers must handle a sender with no
     * balance. Players are looked up by UUID in the user manager.
     */
    @Nullable
    protected final CTKUser resolveSenderUser(@NotNull final CommandSender sender) {
        if (!(sender instanceof Player)) {
            return null;
        }
        final Player player = (Player) sender;
        return main.getUserManager().get(player.getUniqueId(), true);
    }

    /**
     * The console shows as the configured console admin label; every other sender, including
     * non-player ones, shows under getName.
     */
    @NotNull
    protected final String actorName(@NotNull final CommandSender sender) {
        if (sender instanceof ConsoleCommandSender) {
            return lang().getConsoleAdmin();
        }
        return sender.getName();
    }

    /**
     * Carries one of three outcomes: a user; no user with offlineDisabled set; or no user and no
     * flag. The private constructor and its three factories mean a found user never has
     * offlineDisabled set.
     */
    @Getter
    static final class TargetLookup {
        private final CTKUser user;
        private final boolean offlineDisabled;

        private TargetLookup(@Nullable final CTKUser user, final boolean offlineDisabled) {
            this.user = user;
            this.offlineDisabled = offlineDisabled;
        }

        @NotNull
        static TargetLookup found(@NotNull final CTKUser user) {
            return new TargetLookup(user, false);
        }

        @NotNull
        static TargetLookup offlineDisabled() {
            return new TargetLookup(null, true);
        }

        @NotNull
        static TargetLookup notFound() {
            return new TargetLookup(null, false);
        }
    }
}
