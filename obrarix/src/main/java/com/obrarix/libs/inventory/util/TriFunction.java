package com.obrarix.libs.inventory.util;

/**
 * 三参数函数式接口。
 *
 * @param <A> 第一个输入参数的类型
 * @param <B> 第二个输入参数的类型
 * @param <C> 第三个输入参数的类型
 * @param <R> 返回值的类型
 */
@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    /**
     * 应用此函数到给定的参数。
     *
     * @param a 第一个参数
     * @param b 第二个参数
     * @param c 第三个参数
     * @return 函数的结果
     */
    R apply(A a, B b, C c);
}
