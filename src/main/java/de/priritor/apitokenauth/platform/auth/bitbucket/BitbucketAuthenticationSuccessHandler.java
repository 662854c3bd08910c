/*
 * Runs after Bitbucket accepts a login and, when the request carries a container remote-user name,
 * copies that name into the existing session. If the session is also marked as authenticated by
 * API token, it clears the user's captcha challenge with system-admin rights. It may then
 * invalidate the session again when the request asks for it. It returns false on every path.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.apitokenauth.platform.auth.other.ApiTokenAuthenticationService;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketSsoAuthenticationSuccessHandler")
public class BitbucketAuthenticationSuccessHandler implements HttpAuthenticationSuccessHandler {

    private final static Logger logger = LoggerFactory.getLogger(BitbucketAuthenticationSuccessHandler.class);

    /**
     * Key that is read from the request and written into the session to hold the authenticated
     * remote user name.
     */
    private static final String KEY_CONTAINER_AUTH_NAME = "auth.container.remote-user";

    private final UserAdminService userAdminService;
    private final SecurityService securityService;


    @Autowired
    public BitbucketAuthenticationSuccessHandler(
            @BitbucketImport UserAdminService userAdminService,
            @BitbucketImport SecurityService securityService
    ) {
        this.userAdminService = userAdminService;
        this.securityService = securityService;
    }

    @Override
    public boolean onAuthenticationSuccess(@Nonnull HttpAuthenticationSuccessContext context) {

        String authenticationUser = (String)context.getRequest().getAttribute(KEY_CONTAINER_AUTH_NAME);
        if(authenticationUser!=null){
            logger.trace("onAuthenticationSuccess/ auth.container.remote-user: {}",authenticationUser);
            // getSession(false) returns the current session without creating a new one.
            context.getRequest().getSession(false).setAttribute(KEY_CONTAINER_AUTH_NAME, authenticationUser);


            HttpServletRequest request = context.getRequest();
            HttpSession session = request.getSession(false);
            String apiTokenAuthenticated = ((String)session.getAttribute("apiTokenAuthenticated"));
            // The session flag must be the exact string "true"; any other value, or no value,
            // skips the captcha reset.
            if(apiTokenAuthenticated!=null && apiTokenAuthenticated.equals("true")) {
                logger.trace("reset captcha on successful login");

                // Clearing a captcha challenge needs system-admin permission, so the call runs
                // inside an elevated SecurityService scope for the user named by the success
                // context.
                securityService
                        .withPermission(Permission.SYS_ADMIN, "Reset captcha on successful login")
                        .call(() -> {
                            String username = context.getUser().getName();
                            userAdminService.clearCaptchaChallenge(username);
                            return null;
                        });

                // The attribute's presence alone triggers invalidation, whatever its value.
                if(request.getAttribute(ApiTokenAuthenticationService.IS_INVALIDATE_SESSION_AFTER_AUTHENTICATION)!=null) {
                    logger.debug("Invalidating session again, because authentication with session cookies is disabled in app/ system-wide settings");
                    session.invalidate();
                }
            }

        }

        return false;
    }
}
