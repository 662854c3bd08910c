/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.permission;

/** Stand-in for the host API: Jira's global permissions. */
public enum GlobalPermissionKey { SYSTEM_ADMIN, ADMINISTER }
