/*
 * Confluence implementation of PlatformSpecifics. Time zones come from SAL, and cluster data comes
 * from Confluence's ClusterManager using anonymized node identifiers. At construction it looks up
 * an "accessModeService" component by name. If that component has a public no-argument
 * isReadOnlyAccessModeEnabled method, the object and Method are cached, and isReadOnlyMode calls
 * the method by reflection. Any failure there means the host is treated as not read-only.
 * startWebSudoSession starts a WebSudo session only for system administrators calling admin REST
 * paths.
 */
package de.priritor.apitokenauth.platform;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;

import de.priritor.apitokenauth.config.objects.HostProduct;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class PlatformConfluence implements PlatformSpecifics {
    private final static Logger logger = LoggerFactory.getLogger(PlatformConfluence.class);

    /**
     * Both fields stay null unless the constructor's probe succeeds, and isReadOnlyMode invokes
     * only when both are set.
     */
    private Object accessModeServiceObject;
    private Method isReadOnlyAccessModeEnabledMethod;

    private final TimeZoneManager timeZoneManager;

    private final HostProduct hostProduct;
    private final ClusterManager clusterManager;
    private final WebSudoManager webSudoManager;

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
        // Every node from getAllNodesInformation is included with no state filter. Each node's
        // anonymized identifier is used as its id, the same form getNodeId returns.
        clusterManager.getAllNodesInformation().forEach((node) -> nodes.add(node.getAnonymizedNodeIdentifier()));
        return nodes;
    }

    @Override
    public String getNodeId() {
        // the information about this node may be unavailable
        if (clusterManager.getThisNodeInformation() == null) {
            return null;
        }
        // Uses the same anonymized identifier form as getClusterNodes, so this node's id can be
        // matched against that set.
        return clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier();
    }

    @Override
    public boolean isClustered() {
        return clusterManager.isClustered();
    }

    @Autowired
    public PlatformConfluence(@ConfluenceImport UserManager userManager,
                              @ConfluenceImport TimeZoneManager timeZoneManager,
                              @ConfluenceImport ClusterManager clusterManager,
                              @ConfluenceImport WebSudoManager webSudoManager) {
        this.timeZoneManager = timeZoneManager;
        this.hostProduct = HostProduct.CONFLUENCE;
        this.clusterManager = clusterManager;
        this.webSudoManager = webSudoManager;

        // the access mode service is looked up at runtime, since it may not be present
        try {
            // Looked up by bean name through the static container rather than injected. A null
            // result leaves read-only detection switched off.
            Object component = ContainerManager.getComponent("accessModeService");
            if (component != null) {
                logger.debug("Found component {}", component.getClass().getCanonicalName());
                // If the method is missing, the helper clears accessModeServiceObject, which also
                // switches detection off.
                checkForReadOnlyAccessModeEnabled(component);
            } else {
                this.accessModeServiceObject = null;
            }
        } catch (Exception e) {
            // Any exception, including one thrown by getComponent itself, resets both fields so
            // isReadOnlyMode falls back to false.
            logger.debug("Loading accessModeService failed, assuming that ReadOnly-Mode is not available on this system.");
            this.accessModeServiceObject = null;
            this.isReadOnlyAccessModeEnabledMethod = null;
        }
    }

    @Override
    public List<String> getGroupsWithSysAdminPermission() {
        // Returns this fixed group name whatever the host's permission configuration is.
        return Collections.singletonList("confluence-administrators");
    }

    /**
     * getMethod finds only public methods, including inherited ones. On failure the Method field
     * is left unassigned and the cached object is cleared.
     */
    private void checkForReadOnlyAccessModeEnabled(Object component) {
        try {
            this.isReadOnlyAccessModeEnabledMethod = component.getClass().getMethod("isReadOnlyAccessModeEnabled");
            this.accessModeServiceObject = component;
        } catch (Exception e) {
            this.accessModeServiceObject = null;
        }
    }

    @Override
    public boolean isReadOnlyMode() {
        if (accessModeServiceObject != null && isReadOnlyAccessModeEnabledMethod != null) {
            try {
                // Called with no arguments on every check, so the current access mode is read each
                // time rather than cached.
                Object result = isReadOnlyAccessModeEnabledMethod.invoke(accessModeServiceObject);
                // A Boolean result is unboxed. Any other type is logged and treated as not
                // read-only.
                if (result instanceof Boolean) {
                    return (Boolean) result;
                } else {
                    logger.error("Unexpected return type {} of isReadOnlyAccessModeEnabled(), assuming that Read-Only mode is not enabled.", result.getClass().getCanonicalName());
                    return false;
                }
            } catch (Exception e) {
                logger.error("Invoking isReadOnlyAccessModeEnabled() via reflection failed, assuming that Read-Only mode is not enabled", e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public PlatformLoginInfo getPlatformLoginInfo(String username) {
        return null;
    }

    @Override
    public void startWebSudoSession(HttpServletRequest req, HttpServletResponse res, String path, UserManager userManager, UserKey userKey) {
        // The early returns run in order: null path, null user, wrong path, not an admin. For
        // example, "/REST/API/Admin/users" passes the path check because the path is lowercased
        // first, while "/rest/api/space" returns.
        if (path == null) {
            logger.debug("Path is null");
            return;
        }
        if (userKey == null) {
            logger.debug("userKey is null");
            return;
        }
        if (!path.toLowerCase().startsWith("/rest/api/admin/")) {
            logger.debug("This is not request for an endpoint like /rest/api/admin/...");
            return;
        }
        // The UserManager comes from the caller, not from injection.
        if (!userManager.isSystemAdmin(userKey)) {
            logger.debug("The user is not a system admin, not starting a WebSudo session.");
            return;
        }
        // getSession(false) does not create an HTTP session. If a valid WebSudo session already
        // exists, nothing happens, so only the first admin request without one starts it, and then
        // the request is marked.
        if (!webSudoManager.hasValidSession(req.getSession(false))) {
            webSudoManager.startSession(req, res);
            webSudoManager.markWebSudoRequest(req);
            logger.debug("Started WebSudo session.");
        }
    }
}
