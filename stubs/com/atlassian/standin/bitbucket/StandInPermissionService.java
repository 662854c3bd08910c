/* Stand-in host: see the class comment. */
package com.atlassian.standin.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.standin.host.StandInUsers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host: the stand-in host's system administrator group holds SYS_ADMIN, its
 * administrator group ADMIN, and every group LICENSED_USER; a permission implies those below it.
 */
public class StandInPermissionService implements PermissionService {

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        List<String> groups = switch (permission) {
            case SYS_ADMIN -> List.of(StandInUsers.SYSTEM_ADMIN_GROUP);
            case ADMIN -> List.of(StandInUsers.SYSTEM_ADMIN_GROUP, StandInUsers.ADMIN_GROUP);
            case LICENSED_USER -> {
                Set<String> all = new LinkedHashSet<>(List.of(StandInUsers.SYSTEM_ADMIN_GROUP, StandInUsers.ADMIN_GROUP));
                all.addAll(StandInUsers.groups());
                yield new ArrayList<>(all);
            }
        };
        int start = Math.min(pageRequest.getStart(), groups.size());
        int end = Math.min(start + pageRequest.getLimit(), groups.size());
        PageRequest next = end < groups.size() ? new PageRequestImpl(end, pageRequest.getLimit()) : null;
        return new StandInPage<>(groups.subList(start, end), next);
    }

    private record StandInPage<T>(List<T> values, PageRequest next) implements Page<T> {

        @Override
        public Iterable<T> getValues() {
            return values;
        }

        @Override
        public PageRequest getNextPageRequest() {
            return next;
        }
    }
}
