package com.obrarix.libs.cev;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Expression-based event dispatcher.
 *
 * <h2>Core relationship</h2>
 *
 * Dispatch works across four layers:
 *
 * <pre>{@code
 * listener --subscribe--> expression --publish/verify--> criterion
 *
 * bukkit/native events --router--> engine.emit -----------+
 * routine tick ------------------ engine.emit -----------+
 * }</pre>
 *
 * <ul>
 *   <li><b>listener</b>: user callback registered through {@link EventEngine#on(String, java.util.function.Consumer)}.</li>
 *   <li><b>expression</b>: {@code type[:payload]} key into a criterion-compiled expression.</li>
 *   <li><b>criterion</b>: runtime matcher/validator determined by registry and criterion parser.</li>
 *   <li><b>engine.emit(...)</b>: entry point for both router-driven events and periodic routine emissions.</li>
 * </ul>
 *
 * <h2>Expression compilation and storage</h2>
 *
 * When a listener is subscribed, the expression is resolved to an {@link EventType} and compiled to
 * an {@link Expression} through the matching {@link Criterion#parse(String)} implementation.
 * The parsed expression and listener are stored in {@link #subscriptionsByType} under the resolved
 * event type.
 *
 * <h2>How events are dispatched</h2>
 *
 * Runtime flow from event to callbacks:
 *
 * <ol>
 *   <li>An event enters through one of the layers above (router or routine).</li>
 *   <li>{@code engine.emit(type, actor, subject, rawEvent)} forwards to {@link #publish(EventType, Player, Object, Event)}.</li>
 *   <li>Subscriptions for that {@code type} are fetched from {@link #subscriptionsByType}.</li>
 *   <li>Each expression is tested with {@code expression.verify(subject)}.</li>
 *   <li>Matching listeners receive an immutable {@link EventEngine.Context} containing type/engine/actor/subject/rawEvent.</li>
 *   <li>Listener failures are isolated by try/catch, logging and without stopping next listeners.</li>
 * </ol>
 *
 * <h2>Lifecycle and cleanup</h2>
 *
 * <ul>
 *   <li>{@link #subscribe(String, java.util.function.Consumer)} returns {@link EventEngine.Subscription}.</li>
 *   <li>Unsubscribing removes only that subscription and prunes empty buckets.</li>
 *   <li>{@link #clear()} removes all active subscriptions.</li>
 * </ul>
 *
 * Threads/executors are not managed here; listener execution context follows caller thread.
 */
@RequiredArgsConstructor
final class Dispatcher {

    @NonNull
    private final EventEngine engine;

    /**
     * Copy-on-write lists let publish iterate a snapshot. A listener that subscribes or
     * unsubscribes during dispatch does not change the loop in progress.
     */
    private final Map<EventType, CopyOnWriteArrayList<CompiledSubscription>> subscriptionsByType = new ConcurrentHashMap<>();

    /**
     * Subscribes with a full expression.
     *
     * @param expression expression
     * @param listener listener
     * @return subscription handle
     */
    EventEngine.Subscription subscribe(String expression, Consumer<EventEngine.Context> listener) {
        Objects.requireNonNull(expression, "expression");
        Objects.requireNonNull(listener, "listener");

        // The type comes from the expression's prefix, but the whole expression is handed to the
        // criterion parser.
        final EventType type = EventType.fromExpression(expression);
        final Criterion<?> criterion = engine.getRegistry().get(type);
        // An unknown type fails at subscribe time, not silently at publish time.
        if (criterion == null) throw new IllegalArgumentException("No criterion registered for " + type);

        final Expression<?> parsed = criterion.parse(expression);
        return subscribeInternal(type, parsed, listener);
    }

    /**
     * Subscribes with an explicit type and optional payload.
     *
     * @param type type
     * @param filter optional payload
     * @param listener listener
     * @return subscription handle
     */
    EventEngine.Subscription subscribe(EventType type, String filter, Consumer<EventEngine.Context> listener) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(listener, "listener");

        final Criterion<?> criterion = engine.getRegistry().get(type);
        if (criterion == null) throw new IllegalArgumentException("No criterion registered for " + type);

        // The filter may be either a bare payload or a full expression of this same type.
        final String normalized = normalizeExpression(type, filter);
        final Expression<?> parsed = criterion.parse(normalized);
        return subscribeInternal(type, parsed, listener);
    }

    /**
     * Publishes an event to matching subscriptions.
     *
     * @param type event type
     * @param actor actor player
     * @param subject event subject
     * @param rawEvent raw Bukkit event
     */
    void publish(EventType type, Player actor, Object subject, Event rawEvent) {
        if (type == null) return;

        final List<CompiledSubscription> subscriptions = subscriptionsByType.get(type);
        // Returns before building a context when nobody listens.
        if (subscriptions == null || subscriptions.isEmpty()) return;

        // One context instance is shared by all matching listeners of this publish.
        final EventEngine.Context context = new EventEngine.Context(engine, type, actor, subject, rawEvent);

        for (final CompiledSubscription subscription : subscriptions) {
            // Matching sees only the subject; the actor and the raw event play no part.
            if (!subscription.expression.verify(subject)) {
                continue;
            }

            try {
                subscription.listener.accept(context);
            } catch (Throwable throwable) {
                this.engine.getPlugin().getLogger().severe("Consumer failure in expression `" + subscription.expression + "`: " + throwable.getMessage());
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Removes all active subscriptions.
     */
    void clear() {
        subscriptionsByType.clear();
    }

    /**
     * Checks whether a type has any listeners.
     *
     * @param type event type
     * @return {@code true} if active listeners exist
     */
    boolean hasSubscriptions(EventType type) {
        final List<CompiledSubscription> subscriptions = subscriptionsByType.get(type);
        return subscriptions != null && !subscriptions.isEmpty();
    }

    /**
     * Stores a compiled subscription in the type bucket.
     *
     * @param type event type
     * @param expression parsed expression
     * @param listener listener callback
     * @return removable subscription handle
     */
    private EventEngine.Subscription subscribeInternal(EventType type, Expression<?> expression, Consumer<EventEngine.Context> listener) {
        final CompiledSubscription subscription = new CompiledSubscription(type, expression, listener);
        // compute is atomic per type, so concurrent first subscribers share a single bucket, and no
        // subscription is added to a bucket that an unsubscribe is dropping.
        this.subscriptionsByType.compute(type, (ignored, list) -> {
            final CopyOnWriteArrayList<CompiledSubscription> bucket = list == null ? new CopyOnWriteArrayList<>() : list;
            bucket.add(subscription);
            return bucket;
        });

        // The handle removes exactly this subscription object; calling it again finds nothing to
        // remove. After clear() the bucket is gone and the handle does nothing; an emptied bucket
        // is dropped in the same atomic step.
        return () -> this.subscriptionsByType.computeIfPresent(type, (ignored, current) -> {
            current.remove(subscription);
            return current.isEmpty() ? null : current;
        });
    }

    /**
     * Normalizes filter input to a canonical per-type expression.
     *
     * @param type event type
     * @param filter user-provided filter
     * @return normalized expression
     */
    private String normalizeExpression(EventType type, String filter) {
        // A null or blank filter becomes the bare type name, e.g. "BREAK_BLOCK".
        if (filter == null || filter.trim().isEmpty()) return type.name();

        final String trimmed = filter.trim();
        // A filter already prefixed with this type is kept as is. Otherwise the type is prepended:
        // type BREAK_BLOCK with filter "STONE" becomes "BREAK_BLOCK:STONE".
        if (trimmed.contains(":")) {
            final EventType parsed = EventType.fromExpression(trimmed);
            if (parsed.equals(type)) return trimmed;
        }

        return type.name() + ":" + trimmed;
    }

    @RequiredArgsConstructor
    private static final class CompiledSubscription {

        private final EventType type;

        private final Expression<?> expression;
        private final Consumer<EventEngine.Context> listener;

    }
}
