/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;

import java.util.TimeZone;

/**
 * Stand-in host: users have no time zone of their own here, so every user has the JVM's default zone.
 */
public class StandInTimeZoneManager implements TimeZoneManager {

    @Override
    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }

    @Override
    public TimeZone getUserTimeZone(UserKey userKey) {
        return TimeZone.getDefault();
    }
}
