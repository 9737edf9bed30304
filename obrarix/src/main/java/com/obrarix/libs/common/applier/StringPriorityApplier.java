/*
 * Adapts the priority applier to strings: both apply overloads leave storing and ordering to the
 * superclass and only narrow the return type.
 */
package com.obrarix.libs.common.applier;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * PriorityApplier on strings: operators run highest priority first when the result is read.
 */
final class StringPriorityApplier extends PriorityApplier<String> implements StringApplier {
    StringPriorityApplier(String string) {
        super(string);
    }

    @Override
    public @NotNull StringPriorityApplier apply(Priority priority, UnaryOperator<String> operator) {
        // The superclass call is made for its effect; returning this keeps a chain typed as this
        // class.
        super.apply(priority, operator);
        return this;
    }

    @Override
    public @NotNull StringPriorityApplier apply(UnaryOperator<String> operator) {
        super.apply(operator);
        return this;
    }
}
