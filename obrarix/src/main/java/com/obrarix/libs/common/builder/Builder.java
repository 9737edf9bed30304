/*
 * Builder holding a value; modify passes it to a non-null consumer, then returns the builder.
 */
package com.obrarix.libs.common.builder;

import java.util.Objects;
import java.util.function.Consumer;

public interface Builder<T, B extends Builder<T, B>> extends BaseBuilder<B> {
    T getValue();

    default B modify(Consumer<T> consumer) {
        Objects.requireNonNull(consumer).accept(getValue());
        return instance();
    }
}
