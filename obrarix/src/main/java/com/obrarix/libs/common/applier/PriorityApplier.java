/*
 * Collects unary operators grouped by Priority and, when result is called, threads the starting
 * object through them group by group in the reverse of Priority's natural order, and in insertion
 * order within a group. Nothing runs on apply. Each call to result reruns every operator from the
 * original object.
 */
package com.obrarix.libs.common.applier;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

class PriorityApplier<T> implements Applier<T> {
    /**
     * The reversed comparator makes the TreeMap iterate priorities in the reverse of their natural
     * order.
     */
    private final Map<Priority, Set<UnaryOperator<T>>> operatorsByPriority = new TreeMap<>(Comparator.reverseOrder());
    private final T object;

    PriorityApplier(T object) {
        this.object = Objects.requireNonNull(object);
    }

    @Override
    public @NotNull PriorityApplier<T> apply(Priority priority, UnaryOperator<T> operator) {
        Objects.requireNonNull(operator);

        // A null priority falls back to NORMAL. The LinkedHashSet keeps insertion order and keeps
        // only one copy of an operator instance added twice at the same priority.
        operatorsByPriority.computeIfAbsent(priority == null ? Priority.NORMAL : priority,
                key -> new LinkedHashSet<>()).add(operator);

        return this;
    }

    @Override
    public @NotNull PriorityApplier<T> apply(UnaryOperator<T> operator) {
        return apply(null, operator);
    }

    @Override
    public T result() {
        T result = this.object;

        for (Set<UnaryOperator<T>> operators : this.operatorsByPriority.values()) {
            for (UnaryOperator<T> operator : operators) {
                result = operator.apply(result);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Rendering runs every queued operator, so toString costs a full result computation.
        return result().toString();
    }
}
