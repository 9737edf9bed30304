/*
 * Holds at most one criterion per event type in a concurrent map. The factory form builds a new
 * criterion from the type and subject class, passes it through config and stores what config
 * returns, so a null result fails the non-null check in the second register.
 */
package com.obrarix.libs.cev;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Concurrent default registry for criterion descriptors.
 */
final class DefaultRegistry implements CriteriaRegistry {

    private final Map<EventType, Criterion<?>> criteria = new ConcurrentHashMap<>();

    @Override
    public <T> Criterion<T> register(EventType type, Class<T> subjectType, UnaryOperator<Criterion<T>> config) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(subjectType, "subjectType");
        Objects.requireNonNull(config, "config");

        final Criterion<T> criterion = config.apply(new Criterion<>(type, subjectType));
        return register(criterion);
    }

    @Override
    public <T> Criterion<T> register(Criterion<T> criterion) {
        Objects.requireNonNull(criterion, "criterion");

        // A later registration for the same type replaces the earlier one.
        criteria.put(criterion.getType(), criterion);
        return criterion;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Criterion<T> get(EventType type) {
        // Unchecked cast: the caller's T is not checked against the stored subject type, and an
        // unregistered type gives null.
        return (Criterion<T>) criteria.get(type);
    }

    @Override
    public boolean contains(EventType type) {
        return criteria.containsKey(type);
    }
}
