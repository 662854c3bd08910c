/* Stand-in for the host API: an earlier authentication is no longer valid. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class ExpiredAuthenticationException extends AuthenticationException {

    public ExpiredAuthenticationException(KeyedMessage message) {
        super(message);
    }
}
