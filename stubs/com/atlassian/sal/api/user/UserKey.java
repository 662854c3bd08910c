/* Stand-in for the host API: a user's unique, unchanging key. */
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey, "userKey");
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public String toString() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey other && userKey.equals(other.userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }
}
