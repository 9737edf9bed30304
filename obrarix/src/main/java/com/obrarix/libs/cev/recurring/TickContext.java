/*
 * Read-only bundle of a routine, the player, their id, a hit count and two millisecond times; only
 * this package can construct it, and null references throw NullPointerException.
 */
package com.obrarix.libs.cev.recurring;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class TickContext {
    @NonNull private final Routine routine;
    @NonNull private final Player player;
    @NonNull private final UUID playerId;
    private final int hits;
    private final long firedAtMillis;
    private final long nextDueAtMillis;
}
