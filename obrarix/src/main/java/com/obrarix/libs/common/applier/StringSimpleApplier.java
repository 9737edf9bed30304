/*
 * Holds one string and rewrites it at once: each apply replaces the held value with the operator's
 * output, so result and toString give the value after every operator so far.
 */
package com.obrarix.libs.common.applier;

import java.util.Objects;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Applies each operator at once, in the order given; the priority is ignored.
 */
final class StringSimpleApplier implements StringApplier {
    private String string;

    StringSimpleApplier(String string) {
        // A null starting string fails here, at construction, not inside the first operator.
        this.string = Objects.requireNonNull(string);
    }

    @Override
    public @NotNull StringSimpleApplier apply(Priority priority, UnaryOperator<String> operator) {
        string = operator.apply(string);
        return this;
    }

    @Override
    public @NotNull StringSimpleApplier apply(UnaryOperator<String> operator) {
        // Passes a null priority, which the two-argument overload never reads.
        return apply(null, operator);
    }

    @Override
    public String result() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
