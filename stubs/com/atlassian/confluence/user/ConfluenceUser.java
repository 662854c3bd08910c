/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

/** Stand-in for the host API: a Confluence user. */
public interface ConfluenceUser extends User {
    UserKey getKey();
}
