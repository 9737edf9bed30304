package com.obrarix.libs.cev;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Read-only snapshot of per-player, per-key values at one instant.
 *
 * <p>Its constructor is {@code protected}, not {@code public}. The contract
 * of the resulting instance:</p>
 *
 * <ul>
 *   <li><b>Immutable</b> &mdash; the inner map is deep-copied and wrapped in
 *       {@link Collections#unmodifiableMap(Map)} at construction.</li>
 *   <li><b>Defensive</b> &mdash; the entries supplied to the
 *       constructor are consumed only during construction; later mutations of
 *       the caller's maps do not affect this snapshot, and callers cannot
 *       receive a &quot;live&quot; view back through any accessor.</li>
 *   <li><b>Safe in concurrent reads</b> &mdash; the inner data is immutable,
 *       so multiple reader threads may consume the same instance without
 *       synchronisation.</li>
 * </ul>
 *
 * @param <V> the type of the per-key payload (for example {@link Double})
 */
public class PlayerSnapshot<V> {
    /**
     * Frozen, deep-copied view of the supplied per-player / per-key map.
     * Outer and inner maps are both unmodifiable.
     */
    private final Map<UUID, Map<String, V>> entries;


    /**
     * Builds an immutable snapshot from the given map.
     *
     * <p>The map is deep-copied; entries with a {@code null} player, key or value,
     * and values the copier maps to {@code null}, are dropped, as are players left
     * without entries. The result is wrapped in {@link Collections#unmodifiableMap(Map)}.
     * Subsequent mutations of the input map or any inner map do not affect this
     * snapshot (deep defensive copy).</p>
     *
     * @param entries the source data, which may be {@code null} (treated as empty)
     * @param copier Functional interface applied to the mapped entries in this snapshot.
     *               <b>This is where a mutable entry is converted to an immutable one.</b>
     *               It must not be {@code null}.
     */
    protected PlayerSnapshot(final Map<UUID, Map<String, V>> entries,
                             final Function<? super V, ? extends V> copier) {
        // The copier is checked first, so a null copier fails even when the input map is null or
        // empty.
        this.entries = deepCopy(entries, Objects.requireNonNull(copier, "copier"));
    }


    /**
     * Returns the stored value for the given (player, key) pair, or {@code null}
     * if no such entry exists.
     *
     * @param playerId the player's UUID; must not be {@code null}
     * @param key      the entry key; must not be {@code null}
     * @return the matching entry value, or {@code null} if no match was found
     * @throws NullPointerException if any argument is {@code null}
     */
    public V getEntry(final UUID playerId, final String key) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(key, "key");

        // Inner maps are never null once built, so a missing player is the only way to get null
        // here.
        Map<String, V> byKey = entries.get(playerId);
        return byKey == null ? null : byKey.get(key);
    }


    /**
     * Convenience predicate: {@code true} when
     * {@link #getEntry(UUID, String)} would return a non-{@code null} value.
     *
     * @param playerId the player's UUID; must not be {@code null}
     * @param key      the entry key; must not be {@code null}
     * @return {@code true} if an entry exists for the given (player, key) pair
     * @throws NullPointerException if any argument is {@code null}
     */
    public boolean hasEntry(final UUID playerId, final String key) {
        // Null values are dropped at construction, so null from getEntry() always means the entry
        // is absent.
        return getEntry(playerId, key) != null;
    }


    /**
     * Returns every stored entry for the given player, or an empty (immutable) map
     * if the player has no entries.
     *
     * <p>The returned map is unmodifiable; callers cannot add or remove entries.</p>
     *
     * @param playerId the player's UUID; must not be {@code null}
     * @return an unmodifiable map keyed by entry key (possibly empty)
     * @throws NullPointerException if {@code playerId} is {@code null}
     */
    public Map<String, V> entriesFor(final UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");

        Map<String, V> byKey = entries.get(playerId);
        // A stored inner map is already unmodifiable from deepCopy(), so it can be returned as is.
        return byKey != null ? byKey : Collections.emptyMap();
    }


    /**
     * Returns the UUIDs of all players in this snapshot.
     *
     * @return immutable set of the players' UUIDs
     */
    public Set<UUID> getUuids() {
        // This is the key set of an unmodifiable map, so removal through it throws
        // UnsupportedOperationException.
        return entries.keySet();
    }


    /**
     * Also true when every supplied player was dropped for having no non-null entries.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }


    private static <V> Map<UUID, Map<String, V>> deepCopy(
            final Map<UUID, Map<String, V>> input,
            final Function<? super V, ? extends V> copier) {

        final Map<UUID, Map<String, V>> out = new LinkedHashMap<>();
        // Null input yields the shared empty map without iterating anything.
        if (input == null) return Collections.emptyMap();

        for (Map.Entry<UUID, Map<String, V>> playerEntry : input.entrySet()) {
            // A null player id or a null inner map skips that player entirely rather than failing.
            if (playerEntry.getKey() == null || playerEntry.getValue() == null) continue;

            final Map<String, V> byKey = new LinkedHashMap<>();
            for (Map.Entry<String, V> entry : playerEntry.getValue().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) continue;
                // The copier runs once per non-null value, and a null result drops that key.
                final V copied = copier.apply(entry.getValue());
                if (copied != null) {
                    byKey.put(entry.getKey(), copied);
                }
            }
            // Players with no surviving entries are omitted, so getUuids() lists only players that
            // have at least one entry.
            if (!byKey.isEmpty()) {
                out.put(playerEntry.getKey(), Collections.unmodifiableMap(byKey));
            }
        }
        // LinkedHashMap keeps the input's iteration order for players and for keys.
        return out.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(out);
    }
}
