/*
 * Bitbucket implementation of PlatformSpecifics. It passes time zone lookups to the SAL
 * TimeZoneManager and cluster queries to Bitbucket's ClusterService. It collects sys-admin groups
 * from PermissionService one page at a time. Read-only mode is always reported as false, login
 * info is null, and starting a WebSudo session does nothing. All state is set once in the
 * constructor, so the instance can be used in any call order.
 */
package de.priritor.apitokenauth.platform;

import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.objects.HostProduct;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The spring scanner annotation registers this bean only when the host is Bitbucket, and the
 * constructor receives the imported host services.
 */
@BitbucketComponent
public class PlatformBitbucket implements PlatformSpecifics {
    private final static Logger logger = LoggerFactory.getLogger(PlatformBitbucket.class);

    private final TimeZoneManager timeZoneManager;

    /**
     * Always BITBUCKET, fixed in the constructor.
     */
    private final HostProduct hostProduct;
    private final PermissionService permissionService;
    public final ClusterService clusterService;

    @Override
    public TimeZone getUserTimeZone(UserKey userKey) {
        return timeZoneManager.getUserTimeZone(userKey);
    }

    @Override
    public HostProduct getHostProduct() {
        return hostProduct;
    }

    @Override
    public Set<String> getClusterNodes() {
        Set<String> nodes = new HashSet<>();
        // Only nodes that report themselves fully started are kept, so a node that has joined but
        // not finished starting is left out. Ids go into a HashSet, so order is lost and any
        // duplicates collapse.
        clusterService.getInformation().getNodes().stream()
                .filter(ClusterNode::isFullyStarted)
                .forEach((node) -> nodes.add(node.getId()));
        return nodes;
    }

    @Override
    public String getNodeId() {
        return clusterService.getNodeId();
    }

    @Override
    public boolean isClustered() {
        return clusterService.isClustered();
    }

    @Autowired
    public PlatformBitbucket(@BitbucketImport TimeZoneManager timeZoneManager,
                             @BitbucketImport PermissionService permissionService,
                             @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection") @BitbucketImport ClusterService clusterService,
                             ApplicationProperties applicationProperties) {
        this.timeZoneManager = timeZoneManager;
        this.hostProduct = HostProduct.BITBUCKET;
        this.permissionService = permissionService;
        this.clusterService = clusterService;
    }

    @Override
    public List<String> getGroupsWithSysAdminPermission() {
        ArrayList<String> groupsWithSysAdminPermission = new ArrayList<>();

        // Requests start at offset 0 with up to 50 groups per page. For example, 120 granted
        // groups take three calls returning 50, 50 and 20.
        PageRequest pageRequest = new PageRequestImpl(0, 50);
        Page<String> groupsWithSysAdminPermissionPage;
        // The do-while sends at least one request, so a host with no granted groups still returns
        // an empty list after a single call.
        do {
            groupsWithSysAdminPermissionPage = permissionService.getGrantedGroups(Permission.SYS_ADMIN, pageRequest);
            for (String groupName : groupsWithSysAdminPermissionPage.getValues()) {
                logger.trace("Bitbucket group with sys-admin permission: {}", groupName);
                groupsWithSysAdminPermission.add(groupName);
            }
            // "Returns PageRequest instance for fetching next page of values or null if no more pages."
            pageRequest = groupsWithSysAdminPermissionPage.getNextPageRequest();
        } while (pageRequest != null);

        // The list keeps the order in which the service returned its pages.
        return groupsWithSysAdminPermission;
    }

    @Override
    public boolean isReadOnlyMode() {
        // Bitbucket never reports read-only mode here.
        return false;
    }

    @Override
    public PlatformLoginInfo getPlatformLoginInfo(String username) {
        // No login statistics are gathered on Bitbucket, so callers must handle null.
        return null;
    }

    @Override
    public void startWebSudoSession(HttpServletRequest req, HttpServletResponse res, String path, UserManager userManager, UserKey userKey) {
    }
}
