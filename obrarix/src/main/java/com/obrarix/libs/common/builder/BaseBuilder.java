/*
 * Self-typed builder root; instance returns the concrete builder for chaining.
 */
package com.obrarix.libs.common.builder;

import org.jetbrains.annotations.NotNull;

public interface BaseBuilder<B extends BaseBuilder<B>> {
    @NotNull B instance();
}
