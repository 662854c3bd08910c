/* Stand-in for the host API: where users log in. */
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    /** The host's login page, sending the user on to returnUri after the login. */
    URI getLoginUri(URI returnUri);
}
