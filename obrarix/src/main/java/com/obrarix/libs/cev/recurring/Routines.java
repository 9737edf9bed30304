/*
 * Runs recurring per-player routines on top of an event engine. Counted routines subscribe to an
 * event expression and add each event's hits to a per-player State, while periodic routines use a
 * fixed hit count. Each player and routine pair has one Scheduled entry, kept both in an index map
 * and in a min-heap ordered by due time, and both are guarded by scheduleLock. A repeating timer
 * drains due entries, resets hits, sets the next due time and requeues the entries, then hands the
 * results to the scheduler's runTask for delivery to consumers. State survives shutdown and can be
 * snapshotted, restored, or saved to and loaded from a configuration section.
 */
package com.obrarix.libs.cev.recurring;

import com.obrarix.libs.cev.EventEngine;
import com.obrarix.libs.cev.EventType;
import com.obrarix.libs.cev.PlayerSnapshot;
import com.obrarix.libs.scheduler.GlobalTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Event-driven recurring routine engine.
 *
 * <pre>
 * - routines are source-agnostic: they consume {@link EventEngine.Context}
 * - work is distributed on a 1-second scheduler tick
 * - each routine keeps one due timestamp; the scheduler polls a min-heap
 * </pre>
 */
public final class Routines implements AutoCloseable {

    /**
     * Default cap on due entries taken from the heap in one timer run; due entries past the cap
     * stay queued for later runs.
     */
    public static final int DEFAULT_MAX_ROUTINES_PER_TICK = 512;

    private final EventEngine events;

    /**
     * Keyed by trimmed routine id; concurrent because event callbacks and the timer read it
     * without holding this object's monitor.
     */
    private final Map<String, Registered> registeredRoutines = new ConcurrentHashMap<>();
    /**
     * Pending hits and due time per player and routine; shutdown and unscheduling leave it in
     * place so callers can still save it.
     */
    private final Map<UUID, Map<String, State>> states = new ConcurrentHashMap<>();

    /**
     * Guards queue and scheduled together, so the heap and the index always change as a pair.
     */
    private final Object scheduleLock = new Object();
    /**
     * Ordered by dueAtMillis; an entry's dueAtMillis is only changed before it is added or after
     * it is polled, because changing it while the entry sits in the heap would break the order.
     * Cancelled entries stay in the heap until polled.
     */
    private final PriorityQueue<Scheduled> queue = new PriorityQueue<>(Comparator.comparingLong(it -> it.dueAtMillis));
    /**
     * Index of the current Scheduled entry per player and routine; tickAsync requeues an entry
     * only if it is still the one found here.
     */
    private final Map<UUID, Map<String, Scheduled>> scheduled = new HashMap<>();

    private final List<EventEngine.Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Empty listener that serves only as the owner of the join and quit handlers, so
     * HandlerList.unregisterAll removes both at once.
     */
    private final Listener lifecycle = new Listener() {};

    /**
     * Maximum routines drained from the due heap per async tick.
     * <p>
     * Keeps async work bounded per tick.
     */
    @Getter
    @Setter
    private volatile int maxRoutinesPerTick = DEFAULT_MAX_ROUTINES_PER_TICK;

    /**
     * Keep in-memory recurring state when players quit.
     * <p>
     * Disable this to evict the state of quit players immediately.
     */
    @Getter
    @Setter
    private volatile boolean retainStateOnQuit = true;

    /**
     * Becomes true only as the last step of start and false as the last step of shutdown; event
     * callbacks read it to decide whether to schedule.
     */
    @Getter
    private volatile boolean started;
    private GlobalTask tickTask;

    /**
     * Creates a new recurring routine engine bound to the provided event engine.
     *
     * @param events Event engine used for event subscriptions and scheduler access.
     */
    public Routines(@NonNull EventEngine events) {
        this.events = Objects.requireNonNull(events, "events");
    }

    /**
     * Starts recurring routine scheduling and subscribes registered routines.
     * <p>
     * When called before the bound event engine starts, this method delegates
     * startup to the event engine.
     * <p>
     * Calling it while already started is a no-op.
     */
    public synchronized void start() {
        if (started) {
            return;
        }

        // If the event engine is not started yet, this call only starts that engine and returns
        // with started still false, so it binds and schedules nothing itself.
        if (!events.isStarted()) {
            events.start();
            return;
        }

        // Listeners and subscriptions come first, then players already online are scheduled;
        // players who join later go through the join handler.
        bindLifecycle();
        attachSourceSubscriptions();

        // One timestamp for all players, so every pair with no saved due time gets the same first
        // due time of now plus its interval.
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getServer().getOnlinePlayers()) {
            scheduleForPlayer(player.getUniqueId(), now);
        }

        // Delay and period are 20 server ticks, one second at the normal rate. started is set
        // last, so callbacks firing during start only accumulate hits.
        tickTask = events.getScheduler().runTaskTimerAsynchronously(this::tickAsync, 20L, 20L);
        started = true;
    }

    /**
     * Stops recurring routine scheduling and clears runtime subscriptions.
     * <p>
     * Persistent player state is kept so it can be saved by callers.
     */
    public synchronized void shutdown() {
        if (!started) {
            return;
        }

        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }

        for (EventEngine.Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
        // Subscriptions are detached but routines stay registered, so a later start reattaches
        // them.
        detachSourceSubscriptions();
        HandlerList.unregisterAll(lifecycle);

        // Schedules are dropped but states are kept; on restart their saved dueAtMillis values are
        // reused, so overdue routines fire on the first timer run.
        synchronized (scheduleLock) {
            clearSchedulesLocked();
        }

        started = false;
    }

    /**
     * Closes this recurring engine by calling {@link #shutdown()}.
     */
    @Override
    public void close() {
        shutdown();
    }

    /**
     * Registers one recurring routine.
     *
     * @param routine Recurring routine.
     * @param onTick Consumer invoked for each routine tick.
     * @return Handle used to unregister this routine.
     * @throws IllegalArgumentException If routine id is already registered.
     */
    public synchronized Handle register(@NonNull Routine routine, @NonNull Consumer<TickContext> onTick) {
        Objects.requireNonNull(routine, "routine");
        Objects.requireNonNull(onTick, "onTick");

        // Ids are already trimmed by Routine, so "a" and " a " collide here.
        if (registeredRoutines.containsKey(routine.getId())) {
            throw new IllegalArgumentException("Routine `" + routine.getId() + "` is already registered");
        }

        Registered entry = new Registered(routine, onTick);
        registeredRoutines.put(routine.getId(), entry);

        // Before start the routine is only recorded; start attaches and schedules it later.
        if (started) {
            attachSourceSubscription(entry);

            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                scheduleRoutine(player.getUniqueId(), routine.getId(), now);
            }
        }

        return () -> unregister(routine.getId());
    }

    /**
     * Unregisters a recurring routine by id.
     *
     * @param routineId Routine id.
     */
    public synchronized void unregister(@NonNull String routineId) {
        // A null id fails the generated null check, and a blank one throws
        // IllegalArgumentException; an unknown id returns with no effect.
        String id = Routine.normalizeId(routineId);
        Registered removed = registeredRoutines.remove(id);
        if (removed == null) {
            return;
        }

        // Removal from the map already makes running callbacks and ticks skip this routine; then
        // the subscription, every player's state for it and every schedule entry for it are
        // dropped.
        detachSourceSubscription(removed);
        removeState(id);
        unscheduleRoutine(id);
    }

    /**
     * Removes all currently registered recurring routines.
     */
    public synchronized void clearRoutines() {
        // Keys are copied because unregister removes from the map while the loop runs.
        List<String> routineIds = new ArrayList<>(registeredRoutines.keySet());
        for (String routineId : routineIds) {
            unregister(routineId);
        }
    }

    /**
     * Checks whether a routine id is currently registered.
     *
     * @param routineId Routine id.
     * @return True when registered.
     */
    public synchronized boolean containsRoutine(@NonNull String routineId) {
        return registeredRoutines.containsKey(Routine.normalizeId(routineId));
    }

    /**
     * Returns all currently registered routines.
     *
     * @return Immutable routine collection.
     */
    public synchronized Collection<Routine> routines() {
        List<Routine> list = new ArrayList<>(registeredRoutines.size());
        for (Registered entry : registeredRoutines.values()) {
            list.add(entry.routine);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Clears in-memory recurring player state and schedule.
     * <p>
     * When running, currently online players are rescheduled immediately.
     */
    public synchronized void clearState() {
        // With no due times left, rescheduled online players get now plus the interval as their
        // next due time.
        states.clear();
        synchronized (scheduleLock) {
            clearSchedulesLocked();

            // scheduleForPlayer takes scheduleLock again inside this block, which Java monitors
            // allow on the same thread.
            if (started) {
                long now = System.currentTimeMillis();
                for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                    scheduleForPlayer(player.getUniqueId(), now);
                }
            }
        }
    }

    /**
     * Captures a detached copy of recurring player-state snapshot.
     *
     * @return Player-state snapshot.
     */
    public synchronized PlayerSnapshot<Routine.Entry> snapshot() {
        // Each State becomes a new Routine.Entry, so later changes to the live counters do not
        // alter the snapshot.
        Map<UUID, Map<String, Routine.Entry>> players = new LinkedHashMap<>();

        for (Map.Entry<UUID, Map<String, State>> playerEntry : states.entrySet()) {
            Map<String, Routine.Entry> byRoutine = new LinkedHashMap<>();

            for (Map.Entry<String, State> routineEntry : playerEntry.getValue().entrySet()) {
                State state = routineEntry.getValue();
                byRoutine.put(routineEntry.getKey(), new Routine.Entry(state.pendingHits.get(), state.dueAtMillis));
            }

            // Players whose routine map is empty are left out of the snapshot.
            if (!byRoutine.isEmpty()) {
                players.put(playerEntry.getKey(), byRoutine);
            }
        }

        return new Snapshot(players);
    }

    /**
     * Restores recurring player state from a previously captured snapshot.
     *
     * @param snapshot Player-state snapshot.
     */
    public synchronized void restore(@NonNull PlayerSnapshot<Routine.Entry> snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");

        // Replaces all state rather than merging. Entries for ids not registered are kept and show
        // up in snapshots, but they are never scheduled, because scheduling walks only registered
        // ids.
        states.clear();
        for (UUID playerId : snapshot.getUuids()) {
            Map<String, State> byRoutine = new ConcurrentHashMap<>();

            for (Map.Entry<String, Routine.Entry> entry : snapshot.entriesFor(playerId).entrySet()) {
                Routine.Entry value = entry.getValue();
                State state = new State();
                // Negative values are clamped to 0; a dueAt of 0 counts as unset, and
                // scheduleRoutine replaces it with now plus the interval.
                state.pendingHits.set(Math.max(0, value.getPendingHits()));
                state.dueAtMillis = Math.max(0L, value.getDueAtMillis());
                byRoutine.put(entry.getKey(), state);
            }

            if (!byRoutine.isEmpty()) {
                states.put(playerId, byRoutine);
            }
        }

        // When not running, only the state is loaded, and start schedules from it later.
        if (!started) {
            return;
        }

        // Old entries are cancelled so the restored due times take effect; a due time already in
        // the past fires on the next timer run.
        synchronized (scheduleLock) {
            clearSchedulesLocked();

            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                scheduleForPlayer(player.getUniqueId(), now);
            }
        }
    }

    /**
     * Saves current recurring state to a configuration section.
     *
     * @param section Target section.
     */
    public synchronized void saveTo(@NonNull ConfigurationSection section) {
        Objects.requireNonNull(section, "section");

        // Clearing and recreating the players section removes players that are no longer in state
        // instead of merging with them.
        section.set("players", null);
        ConfigurationSection players = section.createSection("players");

        // Layout is players.<uuid>.<routineId>.hits and .dueAt; for example, 5 pending hits due at
        // 1700 are written as hits: 5 and dueAt: 1700.
        PlayerSnapshot<Routine.Entry> snapshot = snapshot();
        for (UUID playerId : snapshot.getUuids()) {
            ConfigurationSection playerSection = players.createSection(playerId.toString());
            for (Map.Entry<String, Routine.Entry> entry : snapshot.entriesFor(playerId).entrySet()) {
                ConfigurationSection routineSection = playerSection.createSection(entry.getKey());
                routineSection.set("hits", entry.getValue().getPendingHits());
                routineSection.set("dueAt", entry.getValue().getDueAtMillis());
            }
        }
    }

    /**
     * Loads recurring state from a configuration section.
     *
     * @param section Source section.
     */
    public synchronized void loadFrom(@NonNull ConfigurationSection section) {
        Objects.requireNonNull(section, "section");

        Map<UUID, Map<String, Routine.Entry>> players = new LinkedHashMap<>();
        ConfigurationSection playersSection = section.getConfigurationSection("players");

        if (playersSection != null) {
            // Only direct children are read; keys that are not valid UUIDs are skipped.
            for (String uuidKey : playersSection.getKeys(false)) {
                UUID playerId = parseUuid(uuidKey);
                if (playerId == null) {
                    continue;
                }

                ConfigurationSection playerSection = playersSection.getConfigurationSection(uuidKey);
                if (playerSection == null) {
                    continue;
                }

                Map<String, Routine.Entry> byRoutine = new LinkedHashMap<>();
                for (String routineId : playerSection.getKeys(false)) {
                    ConfigurationSection routineSection = playerSection.getConfigurationSection(routineId);
                    if (routineSection == null) {
                        continue;
                    }

                    // Missing values read as 0; negatives clamp to 0, and a dueAt of 0 is later
                    // replaced by now plus the interval.
                    int hits = Math.max(0, routineSection.getInt("hits"));
                    long dueAt = Math.max(0L, routineSection.getLong("dueAt"));
                    byRoutine.put(routineId, new Routine.Entry(hits, dueAt));
                }

                if (!byRoutine.isEmpty()) {
                    players.put(playerId, byRoutine);
                }
            }
        }

        // Loading goes through restore, so it replaces the whole state and, when running,
        // reschedules online players.
        restore(new Snapshot(players));
    }

    /**
     * MONITOR priority handlers registered under the engine's plugin with lifecycle as owner; the
     * instanceof checks are needed because the executor receives the general event type.
     */
    private void bindLifecycle() {
        // A joining player is scheduled and a quitting one unscheduled; shutdown unbinds both.
        Bukkit.getServer().getPluginManager().registerEvent(PlayerJoinEvent.class, lifecycle, EventPriority.MONITOR, (l, e) -> {
            if (e instanceof PlayerJoinEvent) scheduleForPlayer(((PlayerJoinEvent) e).getPlayer().getUniqueId(), System.currentTimeMillis());
        }, events.getPlugin());
        Bukkit.getServer().getPluginManager().registerEvent(PlayerQuitEvent.class, lifecycle, EventPriority.MONITOR, (l, e) -> {
            if (e instanceof PlayerQuitEvent) onQuit(((PlayerQuitEvent) e).getPlayer().getUniqueId());
        }, events.getPlugin());
    }

    /**
     * Quitting drops only the schedule by default, so pending hits and due time are kept and
     * reused when the player joins again.
     */
    private void onQuit(UUID playerId) {
        unscheduleForPlayer(playerId);

        if (!retainStateOnQuit) {
            states.remove(playerId);
        }
    }

    private void attachSourceSubscriptions() {
        for (Registered entry : registeredRoutines.values()) {
            attachSourceSubscription(entry);
        }
    }

    private void detachSourceSubscriptions() {
        for (Registered entry : registeredRoutines.values()) {
            detachSourceSubscription(entry);
        }
    }

    /**
     * Returns early for periodic routines, which have no expression, and when a subscription
     * already exists, so repeated calls subscribe only once.
     */
    private void attachSourceSubscription(Registered entry) {
        if (entry == null) {
            return;
        }

        if (entry.routine.isPeriodic()) {
            return;
        }

        if (entry.sourceSubscription != null) {
            return;
        }

        // The callback looks the routine up again by id instead of using entry, so events arriving
        // after unregister are ignored.
        entry.sourceSubscription = events.on(entry.routine.getExpression(), context -> {
            Player actor = context.getActor();
            if (actor == null) {
                return;
            }

            Registered source = registeredRoutines.get(entry.routine.getId());
            if (source == null) {
                return;
            }

            // The counter result is clamped to at least 0; a throwing counter is logged and that
            // event adds nothing.
            int hits;
            try {
                hits = Math.max(0, source.routine.getCounter().applyAsInt(context));
            } catch (Throwable throwable) {
                events.getPlugin().getLogger()
                        .severe("Routine `" + source.routine.getId() + "` counter failure: " + throwable.getMessage());
                throwable.printStackTrace();
                return;
            }

            // An event worth zero hits creates no state and schedules nothing.
            if (hits == 0) {
                return;
            }

            UUID playerId = actor.getUniqueId();
            // Added atomically because tickAsync may be taking the same counter with getAndSet at
            // the same time.
            state(playerId, source.routine.getId()).pendingHits.addAndGet(hits);

            // scheduleRoutine does nothing for an already scheduled pair, so repeated events only
            // add hits and never move the due time. With a 60-second interval, events at 0s and
            // 10s give one tick at 60s with both hits.
            if (started) {
                scheduleRoutine(playerId, source.routine.getId(), System.currentTimeMillis());
            }
        });
    }

    private void detachSourceSubscription(Registered entry) {
        if (entry == null || entry.sourceSubscription == null) {
            return;
        }

        entry.sourceSubscription.unsubscribe();
        entry.sourceSubscription = null;
    }

    private void scheduleForPlayer(UUID playerId, long now) {
        for (String routineId : registeredRoutines.keySet()) {
            scheduleRoutine(playerId, routineId, now);
        }
    }

    /**
     * Returns unchanged when the pair already has an entry, so repeated calls never push the due
     * time back.
     */
    private void scheduleRoutine(UUID playerId, String routineId, long now) {
        Registered entry = registeredRoutines.get(routineId);
        if (entry == null) {
            return;
        }

        State state = state(playerId, routineId);
        synchronized (scheduleLock) {
            Map<String, Scheduled> byRoutine = scheduled.get(playerId);
            if (byRoutine != null && byRoutine.containsKey(routineId)) {
                return;
            }

            if (byRoutine == null) {
                byRoutine = new HashMap<>();
                scheduled.put(playerId, byRoutine);
            }

            // A due time of 0 or less means none was saved. For example, an interval of 30 and now
            // of 1_000_000 give 1_030_000. A saved due time is reused even if it is already past,
            // so it fires on the next timer run.
            long dueAt = state.dueAtMillis;
            if (dueAt <= 0L) {
                dueAt = now + entry.routine.intervalMillis();
                state.dueAtMillis = dueAt;
            }

            Scheduled task = new Scheduled(playerId, routineId);
            task.dueAtMillis = dueAt;
            byRoutine.put(routineId, task);
            queue.add(task);
        }
    }

    /**
     * Heap entries are only flagged; tickAsync discards them when it polls them.
     */
    private void unscheduleForPlayer(UUID playerId) {
        synchronized (scheduleLock) {
            Map<String, Scheduled> byRoutine = scheduled.remove(playerId);
            if (byRoutine == null) {
                return;
            }

            for (Scheduled task : byRoutine.values()) {
                task.cancelled = true;
            }
        }
    }

    /**
     * Players left with no scheduled routine are removed from the index.
     */
    private void unscheduleRoutine(String routineId) {
        synchronized (scheduleLock) {
            Iterator<Map.Entry<UUID, Map<String, Scheduled>>> iterator = scheduled.entrySet().iterator();
            while (iterator.hasNext()) {
                Map<String, Scheduled> byRoutine = iterator.next().getValue();
                Scheduled task = byRoutine.remove(routineId);
                if (task != null) {
                    task.cancelled = true;
                }
                if (byRoutine.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Must be called with scheduleLock held. Flags are set before clearing, so an entry already
     * taken by a running timer pass is seen as cancelled and not requeued.
     */
    private void clearSchedulesLocked() {
        for (Map<String, Scheduled> byRoutine : scheduled.values()) {
            for (Scheduled task : byRoutine.values()) {
                task.cancelled = true;
            }
        }
        scheduled.clear();
        queue.clear();
    }

    private void removeState(String routineId) {
        Iterator<Map.Entry<UUID, Map<String, State>>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            Map<String, State> byRoutine = iterator.next().getValue();
            byRoutine.remove(routineId);
            if (byRoutine.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * computeIfAbsent at both levels of the concurrent maps yields one State per pair, even when
     * several threads call this at once.
     */
    private State state(UUID playerId, String routineId) {
        Map<String, State> byRoutine = states.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>());
        return byRoutine.computeIfAbsent(routineId, ignored -> new State());
    }

    /**
     * Works in phases: under the lock it takes due entries; outside it, it computes hits and next
     * due times; under the lock again it requeues current entries; then it hands delivery to
     * runTask.
     */
    private void tickAsync() {
        long now = System.currentTimeMillis();
        List<Scheduled> due = new ArrayList<>(64);

        synchronized (scheduleLock) {
            // Stops at the cap or at the first head not yet due. Discarded cancelled entries don't
            // count toward the cap; with a cap of 512 and 600 due, 88 wait for the next run.
            while (!queue.isEmpty() && due.size() < maxRoutinesPerTick) {
                Scheduled scheduledRoutine = queue.peek();
                if (scheduledRoutine == null || scheduledRoutine.dueAtMillis > now) {
                    break;
                }

                queue.poll();
                if (scheduledRoutine.cancelled) {
                    continue;
                }

                due.add(scheduledRoutine);
            }
        }

        if (due.isEmpty()) {
            return;
        }

        List<PendingTick> pendingTicks = new ArrayList<>(due.size());
        for (Scheduled scheduledRoutine : due) {
            // Checked again because an unschedule may have run between the two phases.
            if (scheduledRoutine.cancelled) {
                continue;
            }

            Registered registered = registeredRoutines.get(scheduledRoutine.routineId);
            if (registered == null) {
                continue;
            }

            State state = state(scheduledRoutine.playerId, scheduledRoutine.routineId);
            // Periodic routines use their fixed hits; counted ones take and zero the counter in
            // one step, so hits added afterwards go to the next tick.
            int hits = registered.routine.isPeriodic() ? Math.max(0, registered.routine.getPeriodicHits()) : state.pendingHits.getAndSet(0);
            // The next due time counts from now, not from the old due time, so late runs do not
            // catch up. A 60-second routine due at 100_000 and run at 100_900 is next due at
            // 160_900.
            long nextDueAt = now + registered.routine.intervalMillis();
            state.dueAtMillis = nextDueAt;
            scheduledRoutine.dueAtMillis = nextDueAt;

            // Skipped ticks still advance the due time and are requeued; only delivery is skipped.
            if (hits <= 0 && !registered.routine.isFireWhenZero()) {
                continue;
            }

            pendingTicks.add(new PendingTick(registered, scheduledRoutine.playerId, hits, now, nextDueAt));
        }

        synchronized (scheduleLock) {
            for (Scheduled scheduledRoutine : due) {
                // An entry replaced by clearState or restore, or removed by unscheduling, is not
                // the index's current entry and is dropped here.
                if (scheduledRoutine.cancelled || !isCurrentScheduleLocked(scheduledRoutine)) {
                    continue;
                }
                queue.add(scheduledRoutine);
            }
        }

        if (pendingTicks.isEmpty()) {
            return;
        }

        // Consumers and Bukkit player lookups run in a task passed to the scheduler's runTask, not
        // in this timer callback.
        events.getScheduler().runTask(() -> deliver(pendingTicks));
    }

    /**
     * If the player is gone at delivery time, counted hits go back to pending for a later tick and
     * periodic hits are dropped. Each consumer failure is logged separately, so the rest of the
     * list is still delivered.
     */
    private void deliver(List<PendingTick> pendingTicks) {
        for (PendingTick pending : pendingTicks) {
            Player player = Bukkit.getPlayer(pending.playerId);
            if (player == null || !player.isOnline()) {
                if (!pending.registered.routine.isPeriodic() && pending.hits > 0) {
                    state(pending.playerId, pending.registered.routine.getId()).pendingHits.addAndGet(pending.hits);
                }
                continue;
            }

            TickContext context = new TickContext(pending.registered.routine, player, pending.playerId, pending.hits,
                    pending.firedAtMillis, pending.nextDueAtMillis);

            try {
                pending.registered.onTick.accept(context);
            } catch (Throwable throwable) {
                events.getPlugin().getLogger()
                        .severe("Routine `" + pending.registered.routine.getId() + "` consumer failure: " + throwable.getMessage());
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Compares by identity; the caller must hold scheduleLock.
     */
    private boolean isCurrentScheduleLocked(Scheduled scheduledRoutine) {
        Map<String, Scheduled> byRoutine = scheduled.get(scheduledRoutine.playerId);
        return byRoutine != null && byRoutine.get(scheduledRoutine.routineId) == scheduledRoutine;
    }

    /**
     * Malformed keys give null so loadFrom can skip them.
     */
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Default hit extraction for counted routines.
     * <p>
     * Delegates to the context's event engine when present, otherwise
     * falls back to {@link #baseDefaultHits(EventEngine.Context)}.
     *
     * @param context Event context.
     * @return Hits contributed by this event.
     * @throws NullPointerException If context is null.
     */
    public static int defaultHits(@NonNull EventEngine.Context context) {
        Objects.requireNonNull(context, "context");
        // An engine attached to the context takes precedence over the built-in logic.
        if (context.getEngine() != null) {
            return context.getEngine().defaultHits(context);
        }
        return baseDefaultHits(context);
    }

    /**
     * Built-in default hit logic without the event engine override.
     * <p>
     * For {@link EventType#EXP_GAIN}, this returns gained exp amount.
     * For any other matched event type, this returns one hit per event.
     *
     * @param context Event context.
     * @return Hits contributed by this event.
     * @throws NullPointerException If context is null.
     */
    public static int baseDefaultHits(@NonNull EventEngine.Context context) {
        Objects.requireNonNull(context, "context");

        EventType type = context.getType();
        Object subject = context.getSubject();
        // An exp amount of 7 gives 7 hits and -3 gives 0; EXP_GAIN with any other subject type
        // falls through to 1.
        if (type == EventType.EXP_GAIN && subject instanceof PlayerExpChangeEvent) {
            PlayerExpChangeEvent event = (PlayerExpChangeEvent) subject;
            return Math.max(0, event.getAmount());
        }

        return 1;
    }

    /** Handle returned by {@link #register(Routine, Consumer)}. */
    public interface Handle extends AutoCloseable {

        /** Unregisters this routine. */
        void unregister();

        /** Closes this handle by unregistering the routine. */
        @Override
        default void close() {
            unregister();
        }
    }

    /**
     * Pairs a routine with its consumer and its current event subscription; the subscription is
     * null for periodic routines or while detached.
     */
    private static final class Registered {

        private final Routine routine;
        private final Consumer<TickContext> onTick;
        private EventEngine.Subscription sourceSubscription;

        private Registered(Routine routine, Consumer<TickContext> onTick) {
            this.routine = routine;
            this.onTick = onTick;
        }
    }

    /**
     * pendingHits is atomic because event callbacks add to it while the timer takes it; a
     * dueAtMillis of 0 means no due time has been set.
     */
    private static final class State {

        private final AtomicInteger pendingHits = new AtomicInteger(0);
        private volatile long dueAtMillis;
    }

    /**
     * Gives PlayerSnapshot a function that builds a fresh Routine.Entry from each value and keeps
     * null as null.
     */
    static final class Snapshot extends PlayerSnapshot<Routine.Entry> {

        Snapshot(Map<UUID, Map<String, Routine.Entry>> entries) {
            super(entries, value -> value == null ? null : new Routine.Entry(value.getPendingHits(), value.getDueAtMillis()));
        }
    }

    /**
     * Both heap element and index value; the cancelled flag lets stale heap entries be discarded
     * when they are polled.
     */
    private static final class Scheduled {

        private final UUID playerId;
        private final String routineId;
        private volatile long dueAtMillis;
        private volatile boolean cancelled;

        private Scheduled(UUID playerId, String routineId) {
            this.playerId = playerId;
            this.routineId = routineId;
        }
    }

    /**
     * Built on the timer and read by deliver; firedAtMillis is the same timestamp for every tick
     * in one batch.
     */
    private static final class PendingTick {

        private final Registered registered;
        private final UUID playerId;
        private final int hits;
        private final long firedAtMillis;
        private final long nextDueAtMillis;

        private PendingTick(Registered registered, UUID playerId, int hits, long firedAtMillis, long nextDueAtMillis) {
            this.registered = registered;
            this.playerId = playerId;
            this.hits = hits;
            this.firedAtMillis = firedAtMillis;
            this.nextDueAtMillis = nextDueAtMillis;
        }
    }
}
