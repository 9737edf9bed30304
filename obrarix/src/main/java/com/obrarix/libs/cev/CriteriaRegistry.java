package com.obrarix.libs.cev;

import java.util.function.UnaryOperator;

/**
 * Registry holding one {@link Criterion} per {@link EventType}.
 */
public interface CriteriaRegistry {

    /**
     * Creates a criterion for a type and subject type, lets {@code config} set it up and registers the result.
     *
     * @return the registered criterion
     */
    <T> Criterion<T> register(EventType type, Class<T> subjectType, UnaryOperator<Criterion<T>> config);

    /**
     * Registers a criterion under its own type, replacing any earlier one.
     *
     * @return the same criterion
     */
    <T> Criterion<T> register(Criterion<T> criterion);

    /**
     * Returns the criterion of a type, or {@code null} when none is registered.
     */
    <T> Criterion<T> get(EventType type);

    /**
     * Checks whether a criterion is registered for a type.
     */
    boolean contains(EventType type);
}
