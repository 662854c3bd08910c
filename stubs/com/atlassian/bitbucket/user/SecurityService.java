/* Stand-in for the host API: runs code with other rights than the current user's. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {

    /** A context that runs operations with the permission granted; the reason is logged. */
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
