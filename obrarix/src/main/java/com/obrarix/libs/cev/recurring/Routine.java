package com.obrarix.libs.cev.recurring;

import com.obrarix.libs.cev.EventEngine;

import java.util.Objects;
import java.util.function.ToIntFunction;

import lombok.Getter;

/**
 * Immutable routine definition. Periodic routines carry a null expression and a null counter.
 * Counted routines always carry a non-empty expression and a non-null counter, so isPeriodic can
 * test the expression alone.
 */
@Getter
public final class Routine {

    /** Stable routine id. */
    private final String id;

    /**
     * Routine interval in seconds.
     * <p>
     * This value drives how frequently the routine callback is executed.
     * For event-driven routines it controls batch accumulation frequency.
     * For periodic routines it controls callback frequency directly.
     */
    private final int intervalSeconds;

    /** Event expression subscribed for this routine. Null when periodic. */
    private final String expression;

    /** Per-event hit function. Null when periodic. */
    private final ToIntFunction<EventEngine.Context> counter;

    /** Constant hits used for every periodic tick. */
    private final int periodicHits;

    /** Whether consumer should be invoked even when collected hits are zero. */
    private final boolean fireWhenZero;

    private Routine(String id, int intervalSeconds, String expression, ToIntFunction<EventEngine.Context> counter,
            int periodicHits, boolean fireWhenZero) {
        // The id is checked before the interval, so a blank id is reported even when the interval
        // is also invalid.
        this.id = normalizeId(id);
        if (intervalSeconds <= 0) {
            throw new IllegalArgumentException("intervalSeconds must be greater than 0");
        }

        this.intervalSeconds = intervalSeconds;
        this.expression = expression;
        this.counter = counter;
        // Negative hits become 0, so a periodic routine built with -3 hits ticks with 0 and
        // reaches the consumer only when fireWhenZero is set. Counted routines always store 0
        // here.
        this.periodicHits = Math.max(0, periodicHits);
        this.fireWhenZero = fireWhenZero;
    }

    /**
     * Creates a counted routine using default per-event hit logic.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @param expression Event expression.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     */
    public static Routine counted(String id, int intervalSeconds, String expression) {
        // The default counter is combined with fireWhenZero false, so ticks with no collected hits
        // are skipped.
        return counted(id, intervalSeconds, expression, Counters.defaultByType(), false);
    }

    /**
     * Creates a counted routine with custom per-event hits.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @param expression Event expression.
     * @param counter Per-event hit function.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     */
    public static Routine counted(String id, int intervalSeconds, String expression,
            ToIntFunction<EventEngine.Context> counter) {
        return counted(id, intervalSeconds, expression, counter, false);
    }

    /**
     * Creates a counted routine with custom per-event hits and fire policy.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @param expression Event expression.
     * @param counter Per-event hit function.
     * @param fireWhenZero Whether callback should run when collected hits are zero.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     * @throws NullPointerException When counter is null.
     */
    public static Routine counted(String id, int intervalSeconds, String expression,
            ToIntFunction<EventEngine.Context> counter, boolean fireWhenZero) {
        // Counted routines need a counter because the event subscription calls it for every
        // matched event.
        Objects.requireNonNull(counter, "counter");
        return new Routine(id, intervalSeconds, normalizeExpression(expression),
                counter, 0, fireWhenZero);
    }

    /**
     * Creates a periodic routine that emits with constant hits each tick.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     */
    public static Routine periodic(String id, int intervalSeconds) {
        // One hit per tick, and the consumer fires even if hits were clamped to zero.
        return periodic(id, intervalSeconds, 1, true);
    }

    /**
     * Creates a periodic routine that emits with constant hits each tick.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @param hitsPerTick Hits passed to consumer each tick.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     */
    public static Routine periodic(String id, int intervalSeconds, int hitsPerTick) {
        return periodic(id, intervalSeconds, hitsPerTick, true);
    }

    /**
     * Creates a periodic routine that emits with constant hits each tick.
     *
     * @param id Stable routine id.
     * @param intervalSeconds Interval in seconds.
     * @param hitsPerTick Hits passed to consumer each tick.
     * @param fireWhenZero Whether callback should run when `hitsPerTick <= 0`.
     * @return Routine.
     * @throws IllegalArgumentException When parameters are invalid.
     */
    public static Routine periodic(String id, int intervalSeconds, int hitsPerTick, boolean fireWhenZero) {
        // fireWhenZero only matters here when hitsPerTick was zero or negative, because those
        // values are clamped to 0.
        return new Routine(id, intervalSeconds, null, null, Math.max(0, hitsPerTick), fireWhenZero);
    }

    /**
     * Returns whether this routine is periodic (timer-only, no event expression).
     *
     * @return True when periodic routine.
     */
    public boolean isPeriodic() {
        // Periodic status depends only on the expression being null. Counted factories reject null
        // or blank expressions, so the two kinds cannot overlap.
        return expression == null;
    }

    /**
     * The product is computed in long: 3,000,000 seconds gives 3,000,000,000 ms, which would
     * overflow int.
     */
    long intervalMillis() {
        return intervalSeconds * 1000L;
    }

    /**
     * Ids are trimmed, so " daily " and "daily" name the same routine. Null or blank ids are
     * rejected.
     */
    static String normalizeId(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Routine id cannot be null or empty");
        }
        return id.trim();
    }

    /**
     * The expression is trimmed and must be non-blank. This is the only check counted routines get
     * on it.
     */
    static String normalizeExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Routine expression cannot be null or empty");
        }
        return expression.trim();
    }

    /**
     * Common counter factories for counted routines.
     */
    public static final class Counters {

        private Counters() {}

        /**
         * Counter that always reports one hit.
         *
         * @return Counter function.
         */
        public static ToIntFunction<EventEngine.Context> one() {
            return context -> 1;
        }

        /**
         * Framework default hits, resolved through {@link Routines#defaultHits(EventEngine.Context)}.
         *
         * @return Counter function.
         */
        public static ToIntFunction<EventEngine.Context> defaultByType() {
            // The method reference resolves hits on each event, so the engine override in
            // defaultHits applies per call.
            return Routines::defaultHits;
        }
    }

    /** One persisted recurring state value. */
    @Getter
    public static final class Entry {

        /** Accumulated hits waiting for next tick. */
        private final int pendingHits;

        /** Scheduled due time in epoch millis. */
        private final long dueAtMillis;

        /**
         * Creates one persisted entry.
         *
         * @param pendingHits Pending hits.
         * @param dueAtMillis Due time in epoch millis.
         */
        public Entry(int pendingHits, long dueAtMillis) {
            // Values are stored as given. restore and loadFrom clamp negatives to 0. A dueAtMillis
            // of 0 means no due time, and the scheduler then assigns a fresh one.
            this.pendingHits = pendingHits;
            this.dueAtMillis = dueAtMillis;
        }
    }
}
