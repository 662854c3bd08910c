/*
 * Jira implementation of PlatformSpecifics. Time zones come from SAL, and cluster data comes from
 * Jira's ClusterManager, listing only ACTIVE nodes. Sys-admin groups are read from
 * GlobalPermissionManager. Login statistics are built into a new PlatformLoginInfo from
 * LoginService on each request. Read-only mode is always false and the WebSudo hook does nothing.
 */
package de.priritor.apitokenauth.platform;

import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.objects.HostProduct;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The spring scanner annotation registers this bean only when the host is Jira.
 */
@JiraComponent
public class PlatformJira implements PlatformSpecifics {
    private final LoginService loginService;
    private final TimeZoneManager timeZoneManager;
    private final HostProduct hostProduct;
    private final GlobalPermissionManager globalPermissionManager;
    private final ClusterManager clusterManager;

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
        // Only nodes whose state equals ACTIVE are kept, and their ids have the same form as
        // getNodeId for this instance.
        clusterManager.getAllNodes().stream()
                .filter((node) -> node.getState().equals(Node.NodeState.ACTIVE))
                .forEach((node) -> nodes.add(node.getNodeId()));
        return nodes;
    }

    @Override
    public String getNodeId() {
        return clusterManager.getNodeId();
    }

    @Override
    public boolean isClustered() {
        return clusterManager.isClustered();
    }

    @Inject
    public PlatformJira(@JiraImport LoginService loginService,
                        @JiraImport TimeZoneManager timeZoneManager,
                        @JiraImport GlobalPermissionManager globalPermissionManager,
                        @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection") @JiraImport ClusterManager clusterManager) {
        this.loginService = loginService;
        this.timeZoneManager = timeZoneManager;
        this.globalPermissionManager = globalPermissionManager;
        this.hostProduct = HostProduct.JIRA;
        this.clusterManager = clusterManager;
    }

    @Override
    public List<String> getGroupsWithSysAdminPermission() {
        // Copied into a new ArrayList, so the caller gets a mutable list apart from the manager's
        // collection.
        return new ArrayList<>(globalPermissionManager.getGroupNamesWithPermission(GlobalPermissionKey.SYSTEM_ADMIN));
    }

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public PlatformLoginInfo getPlatformLoginInfo(String username) {
        // Each call queries LoginService again through the package-private constructor. The result
        // is never null here, though its counts may hold sentinel values.
        return new PlatformLoginInfo(loginService, username);
    }

    @Override
    public void startWebSudoSession(HttpServletRequest req, HttpServletResponse res, String path, UserManager userManager, UserKey userKey) {
    }
}
