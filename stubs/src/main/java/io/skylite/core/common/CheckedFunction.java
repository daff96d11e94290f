/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.common;

@FunctionalInterface
public interface CheckedFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}
