/* Stand-in for the host API: global permissions, each one implying those before it. */
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER,
    ADMIN,
    SYS_ADMIN
}
