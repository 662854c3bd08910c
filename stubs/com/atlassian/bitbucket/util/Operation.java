/* Stand-in for the host API: an operation that returns a value. */
package com.atlassian.bitbucket.util;

@FunctionalInterface
public interface Operation<T, E extends Throwable> {

    T perform() throws E;
}
