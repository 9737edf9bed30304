package com.obrarix.libs.cev;

/**
 * Whether a bound event needs a player actor to be emitted.
 */
public enum ActorPolicy {
    /** The default: an event with no actor is dropped. */
    REQUIRED
}
