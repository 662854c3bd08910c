/* Stand-in for the host API: who holds which permission. */
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionService {

    /** The groups that hold the permission, one page of them. */
    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);
}
