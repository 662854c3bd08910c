/* Stand-in for the host API: one page of values. */
package com.atlassian.bitbucket.util;

public interface Page<T> {

    Iterable<T> getValues();

    /** The request for the next page, or null if this is the last one. */
    PageRequest getNextPageRequest();
}
