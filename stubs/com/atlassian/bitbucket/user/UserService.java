/* Stand-in for the host API: looks users up. */
package com.atlassian.bitbucket.user;

public interface UserService {

    /** The user of that name, or null. */
    ApplicationUser getUserByName(String username);
}
