/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.standin.host.StandInUsers;

/** Stand-in host: Confluence's user lookup over {@link StandInUsers}. */
public class StandInUserAccessor implements UserAccessor {

    /** A user of the directory as Confluence hands it out. */
    public record Account(String key) implements ConfluenceUser {
        @Override
        public UserKey getKey() {
            return new UserKey(key);
        }
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : StandInUsers.byKey(key.getStringValue()).map(u -> new Account(u.key())).orElse(null);
    }
}
