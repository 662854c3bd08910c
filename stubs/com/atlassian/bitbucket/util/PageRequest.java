/* Stand-in for the host API: which page of values to fetch. */
package com.atlassian.bitbucket.util;

public interface PageRequest {

    /** The index of the first value. */
    int getStart();

    /** The largest number of values on the page. */
    int getLimit();
}
