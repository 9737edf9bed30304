package com.obrarix.libs.cev;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;

import lombok.Getter;
import lombok.NonNull;

/**
 * Matcher for one event type: the subject type it accepts and the predicates its expression
 * arguments are tested with.
 *
 * @param <T> subject type
 */
public class Criterion<T> {

    @Getter
    private final EventType type;
    private final Class<T> subjectType;

    /**
     * Argument predicates by lower-case key. The null key holds the default argument.
     */
    private final Map<String, BiPredicate<T, String>> predicates = new HashMap<>();

    public Criterion(@NonNull EventType type, @NonNull Class<T> subjectType) {
        this.type = type;
        this.subjectType = subjectType;
    }

    /**
     * Adds an argument predicate.
     *
     * @param key argument key, or {@code null} for the default argument
     * @param predicate test of a subject against an argument value
     * @return this criterion
     */
    public Criterion<T> predicate(String key, @NonNull BiPredicate<T, String> predicate) {
        predicates.put(normalizeKey(key), predicate);
        return this;
    }

    /**
     * Returns the predicate of a key, or {@code null}.
     *
     * @param key argument key, or {@code null} for the default argument
     */
    public BiPredicate<T, String> getPredicate(String key) {
        return predicates.get(normalizeKey(key));
    }

    /**
     * Whether this criterion takes arguments at all.
     */
    public boolean hasArguments() {
        return !predicates.isEmpty();
    }

    /**
     * Checks whether a name or alias resolves to this criterion's type.
     */
    public boolean hasSameEvent(String name) {
        return type.equals(EventType.fromString(name));
    }

    /**
     * Checks whether a subject is of the type this criterion matches.
     */
    public boolean acceptsSubject(Object subject) {
        return subjectType.isInstance(subject);
    }

    /**
     * Compiles an expression of this criterion's type.
     *
     * @param expression full expression, e.g. {@code BREAK_BLOCK[2]:STONE}
     * @return parsed expression
     * @throws IllegalArgumentException if the expression names another type
     */
    public Expression<T> parse(@NonNull String expression) {
        return new Expression<>(this, expression);
    }

    @Override
    public String toString() {
        return "Criterion{type=" + type + ", subject=" + subjectType.getSimpleName() + '}';
    }

    private static String normalizeKey(String key) {
        return key == null ? null : key.trim().toLowerCase(Locale.ENGLISH);
    }
}
