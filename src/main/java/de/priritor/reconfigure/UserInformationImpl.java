/*
 * Snapshot of one user's key, name, full name, email, time zone and locale, read eagerly in the
 * constructor and returned by plain getters. @JsonAutoDetect lets Jackson serialise it through
 * those getters.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.UserInformation;

@JsonAutoDetect
public class UserInformationImpl implements UserInformation {

    private final String userKey;
    private final String userName;
    private final String userFullName;
    private final String userEmail;
    private final String userTimezone;
    private final String userLocale;


    public UserInformationImpl(UserProfile userProfile,
                               TimeZoneManager timeZoneManager,
                               LocaleResolver localeResolver) {

        // The profile, its user key, the time zone and the locale must all be non-null here,
        // because toString and getID are called on them directly.
        userKey = userProfile.getUserKey().toString();
        userName = userProfile.getUsername();
        userFullName = userProfile.getFullName();
        userEmail = userProfile.getEmail();
        // getUserTimeZone takes no profile argument, unlike the locale lookup below, which uses
        // this profile's key.
        userTimezone = timeZoneManager.getUserTimeZone().getID();
        userLocale = localeResolver.getLocale(userProfile.getUserKey()).toString();
    }

    @Override
    public String getUserKey() {
        return userKey;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getUserFullName() {
        return userFullName;
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }

    @Override
    public String getUserTimezone() {
        return userTimezone;
    }

    @Override
    public String getUserLocale() {
        return userLocale;
    }
}
