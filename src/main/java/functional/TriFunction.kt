/*
 * Declares a three-argument callback that can be invoked like a function.
 */
package functional

interface TriFunction<P1, P2, P3, R> {
    /**
     * 调用含有3个参数的回调.
     */
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
