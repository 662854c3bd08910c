/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.standin.host.StandInUsers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host: Bitbucket's user services over the stand-in host's users. The stand-in
 * host never asks for a CAPTCHA, so clearing a challenge only logs it.
 */
public class StandInUserService implements UserService, UserAdminService {

    private static final Logger logger = LoggerFactory.getLogger(StandInUserService.class);

    @Override
    public ApplicationUser getUserByName(String username) {
        return StandInUsers.byName(username).map(StandInApplicationUser::of).orElse(null);
    }

    @Override
    public void clearCaptchaChallenge(String username) {
        logger.debug("CAPTCHA challenge of {} cleared", username);
    }
}
