package com.obrarix.libs.common.applier;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * Applies operators to an object; result() gives the object after them.
 */
public interface Applier<T> {
    @NotNull Applier<T> apply(Priority priority, UnaryOperator<T> operator);

    @NotNull Applier<T> apply(UnaryOperator<T> operator);

    T result();
}
