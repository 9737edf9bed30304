/*
 * Produces a non-null copy of type T from the implementing object.
 */
package com.obrarix.libs.common;

import org.jetbrains.annotations.NotNull;

public interface Copyable<T> {
    @NotNull T copy();
}
