/* Stand-in for the host API: a page request of a start index and a limit. */
package com.atlassian.bitbucket.util;

public record PageRequestImpl(int start, int limit) implements PageRequest {

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
