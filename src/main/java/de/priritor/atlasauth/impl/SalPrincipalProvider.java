package de.priritor.atlasauth.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasauth.api.AuthenticationConfiguration;
import de.priritor.atlasauth.api.AuthenticationInformation;

import java.io.Serializable;
import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides the principal of a Jira or Confluence user, found by username through the host's
 * {@link UserManager}. Users are only read, never created or changed, so no remote directory is
 * asked.
 */
@JiraComponent
@ConfluenceComponent
public class SalPrincipalProvider implements PrincipalProvider {

    private final UserManager userManager;

    @Autowired
    public SalPrincipalProvider(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public PrincipalAndModified providePrincipal(AuthenticationInformation authenticationInformation,
                                                 AuthenticationConfiguration authenticationConfiguration) throws UserAuthException {
        final String username = authenticationInformation.username();
        final UserProfile userProfile = username == null ? null : userManager.getUserProfile(username);
        if (userProfile == null) {
            throw new UserAuthException("The user is unknown.");
        }
        return new PrincipalAndModified(new UserPrincipal(userProfile.getUsername()), false);
    }

    /**
     * A principal that holds only the user's name; it is kept in the HTTP session, so it is
     * serializable.
     */
    record UserPrincipal(String getName) implements Principal, Serializable {
    }
}
