package de.priritor.atlasauth.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Connects the Jira and Confluence hook and principal provider to the shared authentication
 * implementation.
 */
@JiraComponent
@ConfluenceComponent
public class SessionAuthenticationService extends AuthenticationServiceImpl {

    @Autowired
    public SessionAuthenticationService(SessionAuthenticatorHook sessionAuthenticatorHook,
                                        SalPrincipalProvider salPrincipalProvider,
                                        @ComponentImport ApplicationProperties applicationProperties) {
        // Logging a user in by name sends nobody to a login page, so no data provider is needed.
        super(sessionAuthenticatorHook, null, salPrincipalProvider, applicationProperties);
    }
}
