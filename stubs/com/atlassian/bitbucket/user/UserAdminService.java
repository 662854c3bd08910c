/* Stand-in for the host API: administers users. */
package com.atlassian.bitbucket.user;

public interface UserAdminService {

    /** Lets the user log in again without solving a CAPTCHA. */
    void clearCaptchaChallenge(String username);
}
