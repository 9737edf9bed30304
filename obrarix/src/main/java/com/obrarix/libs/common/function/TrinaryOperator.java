/*
 * Three-argument function whose arguments and result all share type T.
 */
package com.obrarix.libs.common.function;

import com.obrarix.libs.inventory.util.TriFunction;

@FunctionalInterface
public interface TrinaryOperator<T> extends TriFunction<T, T, T, T> {

}
