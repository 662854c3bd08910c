/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in host: the host's login is {@code /login}, which sends the user on to {@code os_destination}.
 */
public class StandInLoginUriProvider implements LoginUriProvider {

    private final ApplicationProperties applicationProperties;

    public StandInLoginUriProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/login?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
