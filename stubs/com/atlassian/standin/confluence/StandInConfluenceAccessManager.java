/* Stand-in host: see the class comment. */
package com.atlassian.standin.confluence;

import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.standin.host.StandInUsers;
import com.atlassian.user.User;

/** Stand-in host: Confluence's access check; every user of {@link StandInUsers} is licensed. */
public class StandInConfluenceAccessManager implements ConfluenceAccessManager {

    @Override
    public AccessStatus getUserAccessStatus(User user) {
        return user instanceof ConfluenceUser u && u.getKey() != null && StandInUsers.byKey(u.getKey().getStringValue()).isPresent()
                ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }
}
