package com.obrarix.libs.common.function;

/**
 * All three arguments and the result share type T.
 */
@FunctionalInterface
public interface TrinaryOperator<T> extends TriFunction<T, T, T, T> {

}
