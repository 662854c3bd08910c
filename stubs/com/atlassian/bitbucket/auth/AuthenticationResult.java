/* Stand-in for the host API: the user an authentication handler authenticated. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public class AuthenticationResult {

    private final ApplicationUser user;

    private AuthenticationResult(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public static class Builder {

        private final ApplicationUser user;

        public Builder(ApplicationUser user) {
            this.user = user;
        }

        public AuthenticationResult build() {
            return new AuthenticationResult(user);
        }
    }
}
