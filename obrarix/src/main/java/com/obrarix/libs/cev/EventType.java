package com.obrarix.libs.cev;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * CustomEvents event-type registry.
 *
 * <p>Holds the complete list of built-in {@link EventType} values plus an
 * extensible {@link #of(String)} / {@link #of(String, CountPolicy)}
 * factory so that other code can register its own event types at runtime.</p>
 *
 * <h3>Built-in events</h3>
 * <ul>
 *   <li>{@link #KILL_PLAYER} / {@link #DAMAGE_PLAYER} / {@link #KILL_ANIMAL} /
 *       {@link #DAMAGE_ANIMAL} / {@link #KILL_MONSTER} / {@link #DAMAGE_MONSTER}
 *       - combat events</li>
 *   <li>{@link #DYING} - victim death</li>
 *   <li>{@link #BREAK_BLOCK} / {@link #PLACE_BLOCK} - block events</li>
 *   <li>{@link #CRAFT} / {@link #CONSUME} - item crafting / consumption</li>
 *   <li>{@link #FISH} / {@link #BREW} / {@link #ENCHANT} / {@link #BREED} -
 *       miscellaneous events</li>
 *   <li>{@link #EXP_GAIN} - Exp gain</li>
 *   <li>{@link #CHAT} / {@link #MOVE} - social events</li>
 *   <li>{@link #RIVAL_HARVESTER_HOES_BLOCK_BREAK}
 *       / {@link #RIVAL_PICKAXES_BLOCK_BREAK}
 *       / {@link #AX_HOES_BLOCK_BREAK} / {@link #AX_PICKAXES_BLOCK_BREAK}
 *       - tool plugin events</li>
 *   <li>{@link #TIMED_EXP} / {@link #UNKNOWN} - special-purpose events</li>
 * </ul>
 *
 * <h3>Creating a custom event type</h3>
 * <pre>{@code
 * // Calling of(name, policy) again with the same name and policy returns the
 * // same instance; a different policy throws IllegalArgumentException.
 * EventType MY_EVENT = EventType.of("MY-PLUGIN-EVENT", CountPolicy.NORMAL);
 * }</pre>
 *
 * <h3>String-to-type resolution</h3>
 * <p>{@link #fromString(String)} is lenient (returns {@link #UNKNOWN} on miss),
 * while {@link #valueOf(String)} is strict (throws {@link IllegalArgumentException}).
 * {@link #fromExpression(String)} parses expression strings like
 * {@code "KILL_PLAYER[3]:zone=arena"}.</p>
 *
 * @see CountPolicy
 */
@EqualsAndHashCode(of = "name")
public class EventType {
    /**
     * Registry of all event types, keyed by normalized (uppercase) name.
     * Enumeration order is insertion order.
     */
    private static final Map<String, EventType> TYPES = new LinkedHashMap<>();

    /**
     * Registry of type aliases. Resolves alias names (like "breaking" or "rhh") to their
     * base {@link EventType} to support backward compatibility.
     */
    private static final Map<String, EventType> ALIASES = new LinkedHashMap<>();

    // ================================================================
    //  Kill events (Bukkit)
    // ================================================================
    public static final EventType KILL_PLAYER = builtin("KILL_PLAYER");
    /**
     * TYPES and ALIASES must stay declared above these constants. Static fields initialize in text
     * order, so builtin() would otherwise write into a null map while the class loads. Built-ins
     * enter TYPES in this order, which is also the order values() returns them in.
     */
    public static final EventType DAMAGE_PLAYER = builtin("DAMAGE_PLAYER");
    public static final EventType KILL_ANIMAL = builtin("KILL_ANIMAL");
    public static final EventType DAMAGE_ANIMAL = builtin("DAMAGE_ANIMAL");
    public static final EventType KILL_MONSTER = builtin("KILL_MONSTER");
    public static final EventType DAMAGE_MONSTER = builtin("DAMAGE_MONSTER");
    /**
     * The policy is fixed here. A later of("DYING") asks for NORMAL, so it throws instead of
     * returning this instance.
     */
    public static final EventType DYING = builtin("DYING", CountPolicy.NO_ARGS);


    // ================================================================
    //  Block events (Bukkit)
    // ================================================================
    public static final EventType BREAK_BLOCK = builtin("BREAK_BLOCK");
    public static final EventType PLACE_BLOCK = builtin("PLACE_BLOCK");


    // ================================================================
    //  Miscellaneous events (Bukkit)
    // ================================================================
    public static final EventType CRAFT = builtin("CRAFT");
    public static final EventType CONSUME = builtin("CONSUME");
    public static final EventType FISH = builtin("FISH");
    public static final EventType BREW = builtin("BREW");
    public static final EventType ENCHANT = builtin("ENCHANT");
    public static final EventType BREED = builtin("BREED");
    public static final EventType EXP_GAIN = builtin("EXP_GAIN", CountPolicy.IGNORED);


    // ================================================================
    //  Social events (Bukkit)
    // ================================================================
    public static final EventType CHAT = builtin("CHAT", CountPolicy.EXCESSIVE);
    public static final EventType MOVE = builtin("MOVE", CountPolicy.NO_ARGS);


    // ================================================================
    //  Tool plugin events
    // ================================================================
    public static final EventType RIVAL_HARVESTER_HOES_BLOCK_BREAK = builtin("RIVAL_HARVESTER_HOES_BLOCK_BREAK");
    public static final EventType RIVAL_PICKAXES_BLOCK_BREAK = builtin("RIVAL_PICKAXES_BLOCK_BREAK");
    public static final EventType AX_HOES_BLOCK_BREAK = builtin("AX_HOES_BLOCK_BREAK");
    public static final EventType AX_PICKAXES_BLOCK_BREAK = builtin("AX_PICKAXES_BLOCK_BREAK");


    // ================================================================
    //  Special events (CEV internals)
    // ================================================================
    public static final EventType TIMED_EXP = builtin("TIMED_EXP", CountPolicy.NO_ARGS);
    /**
     * UNKNOWN is the fallback for fromString and fromExpression. It is also a registered type, so
     * valueOf("unknown") returns it and values() lists it.
     */
    public static final EventType UNKNOWN = builtin("UNKNOWN", CountPolicy.NO_ARGS);

    // ================================================================
    //  Aliases
    // ================================================================
    static {
        // This block must come after every constant it uses, or those fields would still be null.
        // Each alias is stored under its normalized key, so "timed-giving" resolves as well. When
        // two calls use the same key, the later one wins.
        TIMED_EXP.addAliases("TIMED_GIVING", "TIMED-GIVING");
        DYING.addAliases("DEATH");
        DAMAGE_PLAYER.addAliases("DAMAGING_PLAYERS", "DAMAGING-PLAYERS");
        DAMAGE_ANIMAL.addAliases("DAMAGING_ANIMALS", "DAMAGING-ANIMALS");
        DAMAGE_MONSTER.addAliases("DAMAGING_MONSTERS", "DAMAGING-MONSTERS");
        KILL_PLAYER.addAliases("KILLING_PLAYERS", "KILLING-PLAYERS");
        KILL_ANIMAL.addAliases("KILLING_ANIMALS", "KILLING-ANIMALS");
        KILL_MONSTER.addAliases("KILLING_MONSTERS", "KILLING-MONSTERS");

        // Separate calls behave the same as one varargs call. Each alias just adds one more
        // ALIASES entry.
        BREAK_BLOCK.addAliases("BREAK");
        BREAK_BLOCK.addAliases("BREAKING");
        PLACE_BLOCK.addAliases("PLACE");
        PLACE_BLOCK.addAliases("PLACING");

        CRAFT.addAliases("CRAFT_ITEM");
        CRAFT.addAliases("CRAFTING");
        CONSUME.addAliases("CONSUMING", "EATING");
        BREW.addAliases("BREWING");
        ENCHANT.addAliases("ENCHANTING");
        FISH.addAliases("FISHING");
        BREED.addAliases("BREEDING");
        CHAT.addAliases("CHATTING");
        MOVE.addAliases("MOVING");

        EXP_GAIN.addAliases("VANILLA_XP", "VANILLA_EXP_GAIN", "VANILLA-EXP-GAIN");

        RIVAL_HARVESTER_HOES_BLOCK_BREAK.addAliases("RHH", "RHH_BREAK", "RIVAL_HARVESTER_HOES");
        RIVAL_HARVESTER_HOES_BLOCK_BREAK.addAliases("RIVALHH_BREAKING", "RIVALHH-BREAKING");
        RIVAL_PICKAXES_BLOCK_BREAK.addAliases("RPX", "RPX_BREAK", "RIVAL_PICKAXES");
        RIVAL_PICKAXES_BLOCK_BREAK.addAliases("RIVALPICK_BREAKING", "RIVALPICK-BREAKING");
        AX_HOES_BLOCK_BREAK.addAliases("AXHOES_BREAKING", "AXHOES-BREAKING", "AX_HOES_PLAYER_XP_GAIN");
        AX_PICKAXES_BLOCK_BREAK.addAliases("AXPICK_BREAKING", "AXPICK-BREAKING", "AX_PICKAXES_PLAYER_XP_GAIN");
    }


    /**
     * Normalized (uppercase) event-type name. Used as the registry key.
     */
    @Getter
    private final String name;
    /**
     * Count policy of this event type (e.g. {@link #KILL_PLAYER} uses
     * {@link CountPolicy#NORMAL}, {@link #EXP_GAIN} uses
     * {@link CountPolicy#IGNORED}).
     */
    @Getter
    private final CountPolicy policy;

    /**
     * Protected constructor used by {@link #of(String)}, {@link #builtin(String)},
     * and {@link #builtin(String, CountPolicy)}. Direct construction is hidden
     * so callers always go through the validated registry paths.
     *
     * @param name   the event-type name (case-insensitive; stored uppercase)
     * @param policy the {@link CountPolicy}; must not be {@code null}
     */
    protected EventType(String name, CountPolicy policy) {
        // Normalizing in the constructor rejects a null or blank name with
        // IllegalArgumentException before the policy is checked. Equality is by name only, so two
        // instances built from "kill_player" and "KILL_PLAYER" are equal.
        this.name = normalize(name);
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    /**
     * Register a new event type with {@link CountPolicy#NORMAL}.
     *
     * <p>If a type with the same (case-insensitive) name already exists and its
     * policy matches, the existing type is returned; otherwise
     * {@link IllegalArgumentException} is thrown.</p>
     *
     * @param name event-type name (case-insensitive)
     * @return the existing or newly-registered {@link EventType}
     * @throws IllegalArgumentException if a type with the same name exists with
     *                                  a different count policy
     */
    public static EventType of(@NonNull String name) {
        return of(name, CountPolicy.NORMAL);
    }

    /**
     * Register a new event type with an explicit {@link CountPolicy}.
     *
     * <p>Idempotency: calling this twice with the same {@code name} and the
     * same {@code policy} returns the same instance. Calling with the same
     * {@code name} but a different {@code policy} throws
     * {@link IllegalArgumentException}.</p>
     *
     * @param name   event-type name (case-insensitive)
     * @param policy the count policy; must not be {@code null}
     * @return the existing or newly-registered {@link EventType}
     * @throws IllegalArgumentException if a type with the same name exists with
     *                                  a different count policy
     */
    public static synchronized EventType of(@NonNull String name, @NonNull CountPolicy policy) {
        // Normalize before the lookup so that " kill_player " finds the built-in KILL_PLAYER
        // rather than registering a second type.
        final String normalized = normalize(name);

        EventType existing = TYPES.get(normalized);
        if (existing != null) {
            // Policies are compared by reference. A name that matches a built-in only returns that
            // built-in when the built-in's own policy is passed.
            if (existing.policy != policy) {
                throw new IllegalArgumentException(
                        "Event type `" + normalized + "` already exists with policy " + existing.policy
                );
            }
            return existing;
        }

        // The check and the insert run under one lock, so two concurrent callers cannot both
        // register the same name. register() re-enters the same monitor.
        return register(new EventType(normalized, policy));
    }


    /**
     * Adds one or more aliases to this event type.
     * <p>
     * Aliases allow the event type to be retrieved via multiple string representations
     * through {@link #fromString(String)}.
     * </p>
     *
     * @param aliases the alias-strings to associate with this event type
     */
    public void addAliases(@NonNull String... aliases) {
        // EventType.class is the same monitor the static synchronized methods use. Alias writes
        // therefore never interleave with fromString lookups.
        synchronized (EventType.class) {
            for (String alias : aliases) {
                // An alias key maps to one type only, so an alias already held by another type
                // moves to this one. An alias equal to a registered name takes precedence over
                // that name in fromString.
                ALIASES.put(normalize(alias), this);
            }
        }
    }


    /**
     * Replaces the existing alias-strings of this event type by new ones.
     * <p>
     * The alias-strings of this type will be removed and new alias-strings will be added instead.
     * </p>
     *
     * @param aliases new aliases to associate with this event type
     */
    public void setAliases(@NonNull String... aliases) {
        synchronized (EventType.class) {
            // Clearing and re-adding happen under one lock, so no reader sees this type with its
            // aliases half replaced. With no arguments, this only clears.
            clearAliasesLocked();
            for (String alias : aliases) {
                ALIASES.put(normalize(alias), this);
            }
        }
    }


    /**
     * Removes all registered aliases for this event type.
     */
    public void clearAliases() {
        synchronized (EventType.class) {
            clearAliasesLocked();
        }
    }


    /**
     * Resolves an {@link EventType} from a string name or alias.
     * <p>
     * The lookup is case-insensitive and handles trimming. If the name matches an alias,
     * the associated base event type is returned. If not found, returns {@link EventType#UNKNOWN}.
     * </p>
     *
     * @param string the name or alias to resolve (case-insensitive)
     * @return the matched event type, or UNKNOWN if no match is found
     */
    public static synchronized EventType fromString(final String string) {
        // Blank input is handled here because normalize() would throw on it instead of returning
        // UNKNOWN.
        if (string == null || string.trim().isEmpty()) return UNKNOWN;

        String normalized = normalize(string);

        // First check aliases for backward compatibility
        EventType alias = ALIASES.get(normalized);
        // Aliases take precedence over names. If an alias collides with a registered name,
        // fromString returns the alias target while valueOf still returns the named type.
        if (alias != null) {
            return alias;
        }

        // Then check main types
        EventType type = TYPES.get(normalized);
        return type != null ? type : UNKNOWN;
    }


    /**
     * Strictly resolves an {@link EventType} by its registered name.
     * <p>
     * This method only checks the primary event names map, not aliases.
     * </p>
     *
     * @param name the name to resolve (case-insensitive)
     * @return the matched event type
     * @throws IllegalArgumentException if no registered type matches the name
     */
    public static synchronized EventType valueOf(String name) {
        // Null or blank input throws IllegalArgumentException from normalize(). Aliases are not
        // consulted, so valueOf("DEATH") throws even though fromString("DEATH") returns DYING.
        String normalized = normalize(name);
        EventType type = TYPES.get(normalized);
        if (type == null) {
            throw new IllegalArgumentException("No event type found for `" + normalized + "`");
        }
        return type;
    }

    /**
     * Resolves an {@link EventType} from an expression string.
     * <p>
     * Extracts the type portion of the expression, removing any multipliers (like {@code [n]})
     * and parameters, then resolves the base name or alias.
     * </p>
     * <p>
     * For example, {@code KILL_PLAYER[2]:one} resolves to {@link #KILL_PLAYER}.
     * </p>
     *
     * @param raw the raw expression string
     * @return the matched event type, or {@link #UNKNOWN} if not resolved
     */
    public static EventType fromExpression(String raw) {
        // This guard is needed because split() would fail on null. fromString still gets the final
        // say on blank tokens.
        if (raw == null || raw.trim().isEmpty()) {
            return UNKNOWN;
        }
        // Example: "KILL_PLAYER[3]:zone=arena" becomes "KILL_PLAYER[3]" and then "KILL_PLAYER".
        // Input such as "[2]:x" leaves an empty token, which resolves to UNKNOWN.
        String eventToken = raw.split(":", 2)[0].trim().replaceAll("\\[(\\d+)]", "");
        return fromString(eventToken);
    }

    /**
     * Returns an array of all registered event types.
     *
     * @return array of all event types
     */
    public static synchronized EventType[] values() {
        // A new array is built on each call, in registration order, so changing it does not touch
        // the registry.
        return EventType.TYPES.values().toArray(new EventType[0]);
    }

    /**
     * Returns the name of this event type.
     *
     * @return the internal name
     */
    public String name() {
        return name;
    }

    /**
     * toString() and name() both return the normalized uppercase name.
     */
    @Override
    public String toString() {
        return name;
    }


    // =========================================================================
    //  Internal helpers
    // =========================================================================
    /**
     * Registers a built-in event type with the default {@link CountPolicy#NORMAL}.
     *
     * <p>Used by the static initializers for the built-in event-type constants
     * (e.g. {@link #KILL_PLAYER}, {@link #BREAK_BLOCK}, ...).</p>
     *
     * @param name the event-type name
     * @return the registered instance
     */
    private static EventType builtin(String name) {
        return builtin(name, CountPolicy.NORMAL);
    }

    /**
     * Registers a built-in event type with an explicit {@link CountPolicy}.
     *
     * @param name   the event-type name
     * @param policy the {@link CountPolicy}
     * @return the registered instance
     * @see #builtin(String)
     */
    private static EventType builtin(String name, CountPolicy policy) {
        // The duplicate and policy check in of() is bypassed here. A repeated built-in name would
        // silently replace the earlier entry.
        return register(new EventType(name, policy));
    }

    /**
     * Adds an instance to {@link #TYPES} and returns it.
     *
     * <p>Synchronized to avoid races with concurrent {@link #of} callers.</p>
     *
     * @param type the instance to register
     * @param <T>  the {@link EventType} subtype
     * @return the same instance
     */
    protected static synchronized <T extends EventType> T register(T type) {
        // put() overwrites any entry with the same name. of() reaches this point only after
        // confirming the name is absent.
        TYPES.put(type.name(), type);
        return type;
    }

    /**
     * Removes all entries from {@link #ALIASES} whose value is this instance.
     * Uses reference comparison so that aliases belonging to other
     * instances are preserved.
     */
    private void clearAliasesLocked() {
        // Callers must already hold the EventType.class lock. Reference comparison is used because
        // equals() compares names only.
        ALIASES.entrySet().removeIf(entry -> entry.getValue() == this);
    }

    /**
     * Normalizes an event-type name: trims, uppercases using <b>English</b> locale,
     * and validates non-empty.
     *
     * @param value the raw name
     * @return the normalized name
     * @throws IllegalArgumentException if {@code value} is {@code null} or blank
     */
    private static String normalize(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Event type name cannot be null or empty");
        }
        // Locale.ENGLISH keeps case mapping independent of the default locale. Under a Turkish
        // locale, for example, "i" would uppercase to a dotted capital I, so "kill_animal" would
        // no longer match KILL_ANIMAL.
        return value.trim().toUpperCase(Locale.ENGLISH);
    }
}
