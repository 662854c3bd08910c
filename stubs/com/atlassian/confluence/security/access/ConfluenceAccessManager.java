/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.security.access;

import com.atlassian.user.User;

/** Stand-in for the host API: Confluence's access (licence) check of a user. */
public interface ConfluenceAccessManager {
    AccessStatus getUserAccessStatus(User user);
}
