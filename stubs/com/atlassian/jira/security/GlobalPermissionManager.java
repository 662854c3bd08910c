/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;

import java.util.Collection;

/** Stand-in for the host API: who holds Jira's global permissions. */
public interface GlobalPermissionManager {
    Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permission);
}
