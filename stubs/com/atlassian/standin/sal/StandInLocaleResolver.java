/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserKey;

import java.util.Locale;

/**
 * Stand-in host: users have no locale of their own here, so every user has the JVM's default locale.
 */
public class StandInLocaleResolver implements LocaleResolver {

    @Override
    public Locale getLocale(UserKey userKey) {
        return Locale.getDefault();
    }
}
