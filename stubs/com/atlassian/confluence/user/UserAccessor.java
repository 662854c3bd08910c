/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** Stand-in for the host API: Confluence's user lookup. */
public interface UserAccessor {
    /** The user with that key, null when there is none. */
    ConfluenceUser getUserByKey(UserKey key);
}
