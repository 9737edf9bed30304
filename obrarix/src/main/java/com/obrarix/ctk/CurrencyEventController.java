/*
 * Pays currency rewards for game events, as configured by one event source for each key under the
 * configuration root. For each source, event subscriptions route an event to the first matching
 * rule. The rule either pays at once, scaled by hits for `EXCESSIVE` rules, or, for `NO_ARGS`
 * rules, adds to a per-player counter that a periodic routine later drains and pays out. Timed
 * rules pay on their own periodic routine. `reload` and `shutdown` are synchronized and always
 * remove every earlier subscription and routine before anything new is registered.
 */
package com.obrarix.ctk;

import com.obrarix.ctk.user.CTKUser;
import com.obrarix.libs.cev.CountPolicy;
import com.obrarix.libs.cev.EventEngine;
import com.obrarix.libs.cev.EventType;
import com.obrarix.libs.cev.recurring.Routine;
import com.obrarix.libs.cev.recurring.Routines;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CurrencyEventController {
    private final BaseCurrency currency;
    private final CyberTokens main;
    private final EventEngine eventEngine;
    /**
     * Subscriptions and routine handles are kept so `shutdown` can unregister them all.
     */
    private final CopyOnWriteArrayList<EventEngine.Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Routines.Handle> routines = new CopyOnWriteArrayList<>();
    /**
     * Pending `NO_ARGS` hits, keyed by player and then by rule key. Only `incrementNoArg` and
     * `drainNoArg` change them, both under a lock on this map.
     */
    private final Map<UUID, Map<String, AtomicInteger>> noArgCounters = new ConcurrentHashMap<>();

    CurrencyEventController(@NotNull BaseCurrency currency) {
        this.currency = Objects.requireNonNull(currency, "currency");
        this.main = currency.getMain();
        this.eventEngine = main.getEventEngine();
    }

    synchronized void reload(@Nullable final ConfigurationSection root) {
        // Shutting down first means a reload never leaves earlier subscriptions running, and a
        // null root leaves nothing registered.
        shutdown();
        if (root == null) return;
        for (final String key : root.getKeys(false)) {
            final CurrencyEventSource source = CurrencyEventSource.load(currency, key, root.getConfigurationSection(key));
            // Keys whose source does not load are skipped.
            if (source != null) register(source);
        }
    }

    synchronized void shutdown() {
        // Exceptions are swallowed so one failing unsubscribe does not stop the rest.
        for (final EventEngine.Subscription subscription : new ArrayList<>(subscriptions)) {
            try {
                subscription.unsubscribe();
            } catch (Throwable ignored) {
            }
        }
        subscriptions.clear();
        for (final Routines.Handle handle : new ArrayList<>(routines)) {
            try {
                handle.unregister();
            } catch (Throwable ignored) {
            }
        }
        routines.clear();
        // Hits still pending are dropped, not paid.
        noArgCounters.clear();
    }

    void clearState(@NotNull UUID playerId) {
        noArgCounters.remove(playerId);
    }

    private void register(@NotNull final CurrencyEventSource source) {
        for (final Map.Entry<EventType, List<CurrencyEventSource.Rule>> entry : source.directRules().entrySet()) {
            final EventType type = entry.getKey();
            final List<CurrencyEventSource.Rule> rules = new ArrayList<>(entry.getValue());
            subscriptions.add(eventEngine.on(type, context -> handleDirect(source, rules, context)));
            // Each `NO_ARGS` rule also gets a routine, which pays out the hits that `handleDirect`
            // only counts.
            if (type.getPolicy() == CountPolicy.NO_ARGS) {
                for (final CurrencyEventSource.Rule rule : rules) registerNoArgRoutine(source, rule);
            }
        }
        for (final CurrencyEventSource.Rule rule : source.timedRules()) registerTimedRoutine(source, rule);
    }

    private void handleDirect(@NotNull final CurrencyEventSource source,
                              @NotNull final List<CurrencyEventSource.Rule> rules,
                              @NotNull final EventEngine.Context context) {
        // Only the first rule matching the event's subject applies.
        final CurrencyEventSource.Rule matched = source.firstMatch(rules, context.getSubject());
        if (matched == null) return;
        final Player actor = context.getActor();
        if (actor == null) return;
        // Counted hits are not checked against `canReward` here, but when they are drained.
        if (matched.getType().getPolicy() == CountPolicy.NO_ARGS) {
            incrementNoArg(actor.getUniqueId(), matched.getKey(), 1);
            return;
        }
        if (!source.canReward(actor)) return;
        final BigDecimal reward = calculateDirectReward(source, matched, context);
        if (reward.compareTo(BigDecimal.ZERO) <= 0) return;
        reward(actor, reward, source.getReason());
    }

    private @NotNull BigDecimal calculateDirectReward(@NotNull final CurrencyEventSource source,
                                                      @NotNull final CurrencyEventSource.Rule rule,
                                                      @NotNull final EventEngine.Context context) {
        // Rules that are not `EXCESSIVE` pay one rolled amount per event.
        if (rule.getType().getPolicy() != CountPolicy.EXCESSIVE) return source.rollAmount();
        final int hits = Math.max(0, Routines.defaultHits(context));
        if (hits <= 0) return BigDecimal.ZERO;
        final int need = Math.max(1, rule.getCount());
        final BigDecimal base = source.rollAmount();
        // Worked example: 7 hits with a count of 3 gives 2 payouts and a remainder of 1. A count
        // of zero or less is treated as 1.
        final int payouts = hits / need;
        final int remainder = hits % need;
        BigDecimal reward = source.multiply(base, payouts);
        // With partial rewards on, the 1 left over adds `fraction(base, 1, 3)`; otherwise it is
        // not paid.
        if (source.isPartialExcessive() && remainder > 0) reward = reward.add(source.fraction(base, remainder, need));
        return reward;
    }

    private void registerTimedRoutine(@NotNull final CurrencyEventSource source,
                                      @NotNull final CurrencyEventSource.Rule rule) {
        // The suffix keeps the timed and no-args routine ids of the same rule key apart.
        final Routine routine = Routine.periodic(routineId(rule, "timed"), rule.getCount(), 1, true);
        routines.add(eventEngine.routines().register(routine, tick -> {
            if (!source.canReward(tick.getPlayer())) return;
            reward(tick.getPlayer(), source.rollAmount(), source.getReason());
        }));
    }

    private void registerNoArgRoutine(@NotNull final CurrencyEventSource source,
                                      @NotNull final CurrencyEventSource.Rule rule) {
        final Routine routine = Routine.periodic(routineId(rule, "noargs"), rule.getCount(), 0, true);
        routines.add(eventEngine.routines().register(routine, tick -> {
            // Draining resets the counter, so each hit is paid at most once.
            final int hits = drainNoArg(tick.getPlayerId(), rule.getKey());
            if (hits <= 0) return;
            if (!source.canReward(tick.getPlayer())) return;
            final BigDecimal reward = source.multiply(source.rollAmount(), hits);
            if (reward.compareTo(BigDecimal.ZERO) <= 0) return;
            reward(tick.getPlayer(), reward, source.getReason());
        }));
    }

    private void reward(@NotNull final Player player,
                        @NotNull final BigDecimal amount,
                        @Nullable final String reason) {
        // A player the user manager does not return gets nothing.
        final CTKUser user = main.getUserManager().get(player, true);
        if (user == null) return;
        currency.addBalance(user, amount, reason);
    }

    private void incrementNoArg(@NotNull final UUID playerId, @NotNull final String key, final int hits) {
        if (hits <= 0) return;
        // This takes the same lock as `drainNoArg`, so an increment cannot land on a counter that
        // is being removed.
        synchronized (noArgCounters) {
            noArgCounters.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                    .computeIfAbsent(key, ignored -> new AtomicInteger(0))
                    .addAndGet(hits);
        }
    }

    private int drainNoArg(@NotNull final UUID playerId, @NotNull final String key) {
        // Increments take the same lock, so none lands on a counter or map that is then removed.
        synchronized (noArgCounters) {
            final Map<String, AtomicInteger> byKey = noArgCounters.get(playerId);
            if (byKey == null) return 0;
            final AtomicInteger counter = byKey.get(key);
            // `getAndSet(0)` takes the hits, and the counter and then the player's map are removed
            // once empty. The two-argument removes drop an entry only if it still maps to that
            // same object.
            final int hits = counter == null ? 0 : counter.getAndSet(0);
            if (counter != null && counter.get() <= 0) byKey.remove(key, counter);
            if (byKey.isEmpty()) noArgCounters.remove(playerId, byKey);
            return Math.max(0, hits);
        }
    }

    private @NotNull String routineId(@NotNull final CurrencyEventSource.Rule rule,
                                      @NotNull final String suffix) {
        return "ctk:" + rule.getKey() + ":" + suffix;
    }
}
