/* Stand-in for the host API: the host's users, the logged-in one and their groups. */
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {

    /** The user logged in for the request, or null. */
    UserProfile getRemoteUser(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    UserProfile getUserProfile(UserKey userKey);

    /** Every user with this e-mail address, ignoring case. */
    Iterable<UserProfile> findUserProfilesByEmail(String email);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
