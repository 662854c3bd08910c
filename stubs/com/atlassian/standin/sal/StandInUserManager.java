/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.standin.host.StandInRequestContext;
import com.atlassian.standin.host.StandInUsers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Stand-in host: SAL's user manager over {@link StandInUsers}. A user's key is the key in users.txt; the
 * remote user is the one {@link StandInRequestContext} sees as logged in.
 */
public class StandInUserManager implements UserManager {

    /** A stand-in user as a SAL profile. */
    public record Profile(StandInUsers.User user) implements UserProfile {
        @Override
        public UserKey getUserKey() {
            return new UserKey(user.key());
        }

        @Override
        public String getUsername() {
            return user.username();
        }

        @Override
        public String getFullName() {
            return user.fullName();
        }

        @Override
        public String getEmail() {
            return user.email();
        }
    }

    /**
     * Ignores the request it is given and answers the user that StandInRequestContext sees as
     * logged in, unlike SAL, which returns the user logged in for that request.
     */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return profile(StandInRequestContext.currentUser());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return profile(StandInUsers.byName(username));
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return profile(user(userKey));
    }

    @Override
    public Iterable<UserProfile> findUserProfilesByEmail(String email) {
        return StandInUsers.all().stream().filter(u -> u.email().equalsIgnoreCase(email))
                .map(u -> profile(Optional.of(u))).toList();
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return user(userKey).map(u -> u.groups().contains(group)).orElse(false);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return user(userKey).map(StandInUsers.User::isAdmin).orElse(false);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return user(userKey).map(StandInUsers.User::isSystemAdmin).orElse(false);
    }

    private static Optional<StandInUsers.User> user(UserKey userKey) {
        return userKey == null ? Optional.empty() : StandInUsers.byKey(userKey.getStringValue());
    }

    private static UserProfile profile(Optional<StandInUsers.User> user) {
        return user.map(Profile::new).orElse(null);
    }
}
