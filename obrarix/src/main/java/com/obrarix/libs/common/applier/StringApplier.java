/*
 * String specialisation of Applier whose apply methods return StringApplier for chaining. The
 * factories build a simple or a priority-ordered applier from a string, or from another applier's
 * toString. A copy made that way starts from the rendered text and carries none of the source
 * applier's operators.
 */
package com.obrarix.libs.common.applier;

import java.util.Objects;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public interface StringApplier extends Applier<String> {
    @Override
    @NotNull StringApplier apply(Priority priority, UnaryOperator<String> operator);

    @Override
    @NotNull StringApplier apply(UnaryOperator<String> operator);

    @Override
    String toString();

    static StringApplier simplified(String string) {
        return new StringSimpleApplier(string);
    }

    static StringApplier simplified(StringApplier applier) {
        return simplified(Objects.requireNonNull(applier).toString());
    }

    static StringApplier prioritized(String string) {
        return new StringPriorityApplier(string);
    }

    static StringApplier prioritized(StringApplier applier) {
        return prioritized(Objects.requireNonNull(applier).toString());
    }
}
