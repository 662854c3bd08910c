/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.standin.host.StandInUsers;

import java.util.Locale;

/**
 * Stand-in for the host: a Bitbucket user made from a user of the stand-in host. The id is the
 * number in the user's key ({@code JIRAUSER10001} gives 10001), so the key the plug-in forms from
 * {@link #getId()} is that number.
 */
public record StandInApplicationUser(int id, String name, String slug, String displayName, String emailAddress,
                                     boolean active) implements ApplicationUser {

    public static StandInApplicationUser of(StandInUsers.User user) {
        return new StandInApplicationUser(idOf(user.key()), user.username(), user.username().toLowerCase(Locale.ROOT),
                user.fullName(), user.email(), true);
    }

    /** The user's key (a number in users.txt), as Bitbucket's user ids are. */
    public static int idOf(String key) {
        return Integer.parseInt(key);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
