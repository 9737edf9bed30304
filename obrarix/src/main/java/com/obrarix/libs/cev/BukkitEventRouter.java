package com.obrarix.libs.cev;

import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Listens for bound Bukkit events and emits them into the engine.
 */
@RequiredArgsConstructor
final class BukkitEventRouter implements Listener {

    @NonNull
    private final EventEngine engine;

    /**
     * Listens for an event class; each event passing the guard and the actor policy is emitted as {@code type}.
     */
    <E extends Event> void register(Class<E> eventClass, EventType type, Function<E, Player> actorExtractor,
                                    Function<E, Object> subjectExtractor, Predicate<E> guard, ActorPolicy actorPolicy) {
        // MONITOR with ignoreCancelled: only events that went through are rewarded.
        Bukkit.getPluginManager().registerEvent(eventClass, this, EventPriority.MONITOR, (listener, raw) -> {
            // An executor may be handed events of other classes sharing the handler list.
            if (!eventClass.isInstance(raw)) return;
            final E event = eventClass.cast(raw);
            if (!guard.test(event)) return;

            final Player actor = actorExtractor.apply(event);
            if (actor == null && actorPolicy == ActorPolicy.REQUIRED) return;
            engine.emit(type, actor, subjectExtractor.apply(event), event);
        }, engine.getPlugin(), true);
    }

    /**
     * Same as {@link #register} for an event class known only at run time.
     */
    @SuppressWarnings("unchecked")
    void registerDynamic(Class<? extends Event> eventClass, EventType type, Function<Event, Player> actorExtractor,
                         Function<Event, Object> subjectExtractor, Predicate<Event> guard, ActorPolicy actorPolicy) {
        register((Class<Event>) eventClass, type, actorExtractor, subjectExtractor, guard, actorPolicy);
    }

    /**
     * Stops listening for every registered event.
     */
    void close() {
        HandlerList.unregisterAll(this);
    }
}
