package com.obrarix.libs.cev;

import com.obrarix.libs.cev.recurring.Routines;
import com.obrarix.libs.scheduler.GlobalScheduler;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;

/**
 * Expression-first event engine with bridge + recurring routine support.
 *
 * <p>Listeners subscribe by expression, and semantic events are emitted from Bukkit events and routines.</p>
 */
@Getter
public class EventEngine implements AutoCloseable {

    private final Plugin plugin;
    private final GlobalScheduler scheduler;

    private final CriteriaRegistry registry;
    private final Routines routines;

    /**
     * Package-private so the router and routines in this package can reach the dispatcher.
     */
    final Dispatcher dispatcher;
    private final BukkitEventRouter router;

    /**
     * Whether {@link #start()} has completed.
     */
    private boolean started;

    /**
     * Creates an engine bound to a plugin, applying default criteria.
     */
    public EventEngine(Plugin plugin) {
        // Criteria are registered during construction, before the dispatcher and router exist.
        // Event bindings wait until ensureStarted.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = GlobalScheduler.getScheduler(plugin);

        this.registry = new DefaultRegistry();
        registerCriteria(this.registry);

        this.dispatcher = new Dispatcher(this);
        this.router = new BukkitEventRouter(this);

        // Routines are created last and receive a fully built engine.
        this.routines = new Routines(this);
    }

    /**
     * Registers criteria during construction.
     */
    protected void registerCriteria(CriteriaRegistry registry) {
        DefaultCriteria.registerAll(registry);
    }

    /**
     * Binds providers and built-in mappings.
     */
    protected void registerEvents() {
        // Runs from ensureStarted under the engine lock. Subclasses may override it to add or
        // replace mappings.
        DefaultEvents.registerAll(this);
    }

    /**
     * Starts routines and bridges.
     */
    public synchronized void start() {
        ensureStarted();
        this.routines.start();
    }

    /**
     * Stops routines and bridges.
     */
    public synchronized void shutdown() {
        // Shutdown before start is a no-op. Afterwards every listener is gone and existing handles
        // do nothing. A later start registers the bindings again because started is reset.
        if (!this.started) return;

        this.routines.shutdown();
        this.router.close();
        this.dispatcher.clear();
        this.started = false;
    }

    /**
     * Starts internal services lazily.
     */
    synchronized void ensureStarted() {
        // Bindings are registered at most once per start/shutdown cycle, whether triggered by
        // start or lazily.
        if (this.started) return;
        registerEvents();
        this.started = true;
    }

    /**
     * Registers a typed Bukkit mapping.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param guard subject guard
     * @param <E> event type
     */
    public <E extends Event> void bind(Class<E> eventClass, EventType type, Function<E, Player> actorExtractor, Function<E, Object> subjectExtractor, Predicate<E> guard) {
        // The actor policy defaults to REQUIRED.
        bind(eventClass, type, actorExtractor, subjectExtractor, guard, ActorPolicy.REQUIRED);
    }

    /**
     * Registers a typed Bukkit mapping with actor policy.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param guard subject guard
     * @param actorPolicy actor requirement policy
     * @param <E> event type
     */
    public <E extends Event> void bind(Class<E> eventClass, EventType type, Function<E, Player> actorExtractor, Function<E, Object> subjectExtractor, Predicate<E> guard, ActorPolicy actorPolicy) {
        this.router.register(eventClass, type, actorExtractor, subjectExtractor, guard, actorPolicy);
    }

    /**
     * Registers a typed Bukkit mapping with default guard.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param <E> event type
     */
    public <E extends Event> void bind(Class<E> eventClass, EventType type, Function<E, Player> actorExtractor, Function<E, Object> subjectExtractor) {
        bind(eventClass, type, actorExtractor, subjectExtractor, event -> true);
    }

    /**
     * Registers a typed Bukkit mapping with default guard and actor policy.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param actorPolicy actor requirement policy
     * @param <E> event type
     */
    public <E extends Event> void bind(Class<E> eventClass, EventType type, Function<E, Player> actorExtractor, Function<E, Object> subjectExtractor, ActorPolicy actorPolicy) {
        bind(eventClass, type, actorExtractor, subjectExtractor, event -> true, actorPolicy);
    }

    /**
     * Registers a dynamic Bukkit mapping.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param guard subject guard
     */
    protected void bindDynamic(Class<? extends Event> eventClass, EventType type, Function<Event, Player> actorExtractor, Function<Event, Object> subjectExtractor, Predicate<Event> guard) {
        // The actor policy defaults to REQUIRED, as in the typed bind.
        bindDynamic(eventClass, type, actorExtractor, subjectExtractor, guard, ActorPolicy.REQUIRED);
    }

    /**
     * Registers a dynamic Bukkit mapping with actor policy.
     *
     * @param eventClass event class
     * @param type semantic type
     * @param actorExtractor actor extraction function
     * @param subjectExtractor subject extraction function
     * @param guard subject guard
     * @param actorPolicy actor requirement policy
     */
    protected void bindDynamic(Class<? extends Event> eventClass, EventType type, Function<Event, Player> actorExtractor, Function<Event, Object> subjectExtractor, Predicate<Event> guard, ActorPolicy actorPolicy) {
        this.router.registerDynamic(eventClass, type, actorExtractor, subjectExtractor, guard, actorPolicy);
    }

    /**
     * Adds an expression listener.
     *
     * @param expression full expression
     * @param consumer listener
     * @return subscription handle
     */
    public Subscription on(String expression, Consumer<Context> consumer) {
        return this.dispatcher.subscribe(expression, consumer);
    }

    /**
     * Adds a typed listener with an optional payload.
     *
     * @param type event type
     * @param payload criteria payload
     * @param consumer listener
     * @return subscription handle
     */
    public Subscription on(EventType type, String payload, Consumer<Context> consumer) {
        return this.dispatcher.subscribe(type, payload, consumer);
    }

    /**
     * Adds a typed listener with no payload.
     *
     * @param type event type
     * @param consumer listener
     * @return subscription handle
     */
    public Subscription on(EventType type, Consumer<Context> consumer) {
        // An empty payload normalizes to the bare type name.
        return this.dispatcher.subscribe(type, "", consumer);
    }

    /**
     * Returns criteria registry.
     *
     * @return criteria registry
     */
    public CriteriaRegistry criteria() {
        return this.registry;
    }

    /**
     * Returns routines facade.
     *
     * @return routine manager
     */
    public Routines routines() {
        return this.routines;
    }

    /**
     * Emits an event into dispatchers.
     */
    public void emit(EventType type, Player actor, Object subject, Event rawEvent) {
        Runnable dispatch = () -> this.dispatcher.publish(type, actor, subject, rawEvent);

        // Async raw events and off-main-thread callers are handed to the scheduler rather than
        // dispatched inline. Only a synchronous event on the primary thread runs its listeners
        // before emit returns.
        if ((rawEvent != null && rawEvent.isAsynchronous()) || !Bukkit.isPrimaryThread()) this.scheduler.runTask(dispatch);
        else dispatch.run();
    }

    /**
     * Routine default hits helper.
     *
     * @param context context
     * @return hit count increment
     */
    public int defaultHits(Context context) {
        return Routines.baseDefaultHits(context);
    }

    /**
     * Closes the engine.
     */
    @Override
    public void close() {
        // Lets the engine be used in try-with-resources; closing equals shutdown.
        shutdown();
    }

    /**
     * Action returned when a listener is registered.
     */
    public interface Subscription extends AutoCloseable {

        /**
         * Removes this listener.
         */
        void unsubscribe();

        @Override
        default void close() {
            // Lets a subscription be scoped with try-with-resources.
            unsubscribe();
        }
    }

    /**
     * Immutable event context.
     */
    @Getter
    public static final class Context {

        /**
         * Owning engine.
         */
        private final EventEngine engine;

        /**
         * Event type.
         */
        @NonNull
        private final EventType type;

        /**
         * Player performing activity.
         */
        private final Player actor;

        /**
         * Primary subject.
         */
        private final Object subject;

        /**
         * Original event.
         */
        private final Event rawEvent;

        /**
         * Convenience constructor.
         */
        public Context(@NonNull EventType type, Player actor, Object subject, Event rawEvent) {
            // Contexts built here have no engine, so getEngine returns null.
            this(null, type, actor, subject, rawEvent);
        }

        Context(EventEngine engine, @NonNull EventType type, Player actor, Object subject, Event rawEvent) {
            // Only the type is required; engine, actor, subject and raw event may each be null.
            if (type == null) {
                throw new NullPointerException("type is marked non-null but is null");
            }
            this.engine = engine;
            this.type = type;
            this.actor = actor;
            this.subject = subject;
            this.rawEvent = rawEvent;
        }
    }
}
