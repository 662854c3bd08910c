/* Stand-in for the host API: the user may not access the application. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class NoAccessAuthenticationException extends AuthenticationException {

    public NoAccessAuthenticationException(KeyedMessage message) {
        super(message);
    }
}
