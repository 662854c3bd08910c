/* Stand-in host: see the class comment. */
package com.atlassian.standin.jira;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.standin.host.StandInUsers;

import java.util.Collection;
import java.util.List;

/** Stand-in host: Jira's global permissions by the groups of {@link StandInUsers}. */
public class StandInGlobalPermissionManager implements GlobalPermissionManager {

    @Override
    public Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permission) {
        return switch (permission) {
            case SYSTEM_ADMIN -> List.of(StandInUsers.SYSTEM_ADMIN_GROUP);
            case ADMINISTER -> List.of(StandInUsers.ADMIN_GROUP);
        };
    }
}
