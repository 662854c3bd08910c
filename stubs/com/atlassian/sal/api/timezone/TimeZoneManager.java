/* Stand-in for the host API: the time zones of users. */
package com.atlassian.sal.api.timezone;

import com.atlassian.sal.api.user.UserKey;

import java.util.TimeZone;

public interface TimeZoneManager {

    /** The time zone of the current user. */
    TimeZone getUserTimeZone();

    TimeZone getUserTimeZone(UserKey userKey);
}
