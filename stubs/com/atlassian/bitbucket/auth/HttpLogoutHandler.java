/* Stand-in for the host API: told when a user logs out. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface HttpLogoutHandler {

    void logout(ApplicationUser user, HttpServletRequest request, HttpServletResponse response);
}
