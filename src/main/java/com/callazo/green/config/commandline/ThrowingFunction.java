/*
 * Two-argument function whose accept may throw a checked exception of type E.
 */
package com.callazo.green.config.commandline;

public interface ThrowingFunction<A, T, R, E extends Exception> {

    R accept(A a, T t) throws E;
}
