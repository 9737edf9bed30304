package com.obrarix.libs.cev;

/**
 * How the count of an expression ({@code TYPE[n]}) applies to an {@link EventType}.
 */
public enum CountPolicy {
    /** Each matching event counts on its own. */
    NORMAL,
    /** Takes no arguments; matching events are counted and paid out by a routine every n seconds. */
    NO_ARGS,
    /** The count plays no part. */
    IGNORED,
    /** Frequent events: n events make one payout. */
    EXCESSIVE
}
