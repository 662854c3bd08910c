/* Stand-in host: see the class comment. */
package com.atlassian.standin.jira;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.standin.host.StandInUsers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in host: Jira's login statistics of the users of {@link StandInUsers}, kept in memory. */
public class StandInLoginService implements LoginService {

    private final Map<String, Stats> stats = new ConcurrentHashMap<>();

    /** Records a login attempt of the host's own login. */
    public void recordLoginAttempt(String username, boolean success) {
        Stats s = stats.computeIfAbsent(username, n -> new Stats());
        synchronized (s) {
            long now = System.currentTimeMillis();
            if (success) {
                s.loginCount++;
                s.previousLoginTime = s.lastLoginTime;
                s.lastLoginTime = now;
            } else {
                s.failedLoginCount++;
                s.lastFailedLoginTime = now;
            }
        }
    }

    @Override
    public LoginInfo getLoginInfo(String username) {
        if (StandInUsers.byName(username).isEmpty()) {
            return null;
        }
        Stats s = stats.computeIfAbsent(username, n -> new Stats());
        synchronized (s) {
            return new Info(s.loginCount, s.failedLoginCount, s.lastFailedLoginTime, s.previousLoginTime);
        }
    }

    private static final class Stats {
        long loginCount, failedLoginCount;
        Long lastLoginTime, previousLoginTime, lastFailedLoginTime;
    }

    private record Info(Long loginCount, Long failedCount, Long lastFailed, Long previous) implements LoginInfo {
        @Override
        public Long getLoginCount() {
            return loginCount;
        }

        @Override
        public Long getTotalFailedLoginCount() {
            return failedCount;
        }

        @Override
        public Long getLastFailedLoginTime() {
            return lastFailed;
        }

        @Override
        public Long getPreviousLoginTime() {
            return previous;
        }
    }
}
