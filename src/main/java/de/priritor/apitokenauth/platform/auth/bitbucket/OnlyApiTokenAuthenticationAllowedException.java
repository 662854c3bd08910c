package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.i18n.KeyedMessage;

public class OnlyApiTokenAuthenticationAllowedException extends AuthenticationException {

  // Usually, when basic authentication fails in Bitbucket, the resulting exception's getMessage() returns this string.
  // Please note that basic authentication may fail for more than one reason, so this string should not be taken
  // as a strong indicator for any reason!
  static final String BASIC_AUTH_FAILURE_MESSAGE_AS_ATLASSIAN_SENDS_IT = "Invalid username or password.";

  /**
   * Uses Bitbucket's usual basic-auth failure text as both message and default, so a rejection
   * here looks like an ordinary failed login to anything comparing getMessage(). The key is "401".
   */
  public OnlyApiTokenAuthenticationAllowedException() {
    super(
            new KeyedMessage(
                    "401",
                    BASIC_AUTH_FAILURE_MESSAGE_AS_ATLASSIAN_SENDS_IT,
                    BASIC_AUTH_FAILURE_MESSAGE_AS_ATLASSIAN_SENDS_IT
            )
    );
  }

}
