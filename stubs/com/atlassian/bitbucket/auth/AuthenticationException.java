/* Stand-in for the host API: an authentication that failed, with the message saying why. */
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.i18n.KeyedMessage;

public class AuthenticationException extends RuntimeException {

    private final String messageKey;

    public AuthenticationException(KeyedMessage message) {
        super(message.rootMessage());
        this.messageKey = message.key();
    }

    public String getMessageKey() {
        return messageKey;
    }
}
