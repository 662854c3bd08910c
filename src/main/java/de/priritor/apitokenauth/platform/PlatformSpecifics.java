package de.priritor.apitokenauth.platform;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.apitokenauth.config.objects.HostProduct;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Product-specific operations, so that shared code runs unchanged on Jira, Confluence and
 * Bitbucket, each of which registers its own implementation. Results differ by product. Only Jira
 * returns login info, and only Confluence can report read-only mode, start WebSudo sessions, or
 * return a null node id.
 */
public interface PlatformSpecifics {

    /**
     *  Returns true if the product is in read-only mode.
     */
    boolean isReadOnlyMode();

    /**
     * Returns additional login info of a user. Non-Jira implementations return null.
     */
    PlatformLoginInfo getPlatformLoginInfo(String username);

    /**
     * Returns a list containing all names of groups with sys-admin permission. Depends on the running product.
     */
    List<String> getGroupsWithSysAdminPermission();

    /**
     * Return the product JIRA/Confluence/Bitbucket
     */
    HostProduct getHostProduct();

    /**
     * Returns the preferred TimeZone of a user
     */
    TimeZone getUserTimeZone(UserKey userKey);

    /**
     * Returns a set containing the node ids of the cluster nodes
     */
    Set<String> getClusterNodes();

    /**
     * Returns the node id of this server instance
     */
    String getNodeId();

    /**
     * Returns `true` if this server instance belongs to a cluster and `false` if this standalone instance doesn't belong to any cluster
     */
    boolean isClustered();

    /**
     * Starts a WebSudo session if a system administrator performs a request against /rest/api/admin/* if not already there
     */
    void startWebSudoSession(HttpServletRequest req, HttpServletResponse res, String path, UserManager userManager, UserKey userKey);

}
