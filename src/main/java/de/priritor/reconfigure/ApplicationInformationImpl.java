/*
 * Reads the host application's identity, version, URLs and server ID once in the constructor and
 * keeps them in final fields, so each getter returns the value captured then, not the host's
 * current one. The constructor calls the compatibility factory, the application properties, the
 * login URI provider and the licence handler, and nothing here catches a failure in any of them,
 * so it ends construction.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.reconfigure.api.ApplicationInformation;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

/**
 * Snapshot of the application information, read once from the host when created. Sub-applications
 * are not detected, so the set of them is always empty.
 */
public class ApplicationInformationImpl implements ApplicationInformation {

    private final Application application;
    private final String displayName;
    private final String version;
    private final String baseUrl;
    private final String contextPath;
    private final String loginUrl;
    private final String serverId;

    /**
     * @param frontendUrl   The URL to return to after login, or null for the base URL.
     * @param isSupportInfo Whether the information is collected for support; the snapshot is the
     *                      same either way.
     */
    public ApplicationInformationImpl(ApplicationProperties applicationProperties,
                                      AtlasCompatApiFactory atlasCompatApiFactory,
                                      LoginUriProvider loginUriProvider,
                                      LicenseHandler licenseHandler,
                                      String frontendUrl,
                                      boolean isSupportInfo) {
        this.application = toApplication(atlasCompatApiFactory.getPlatformApplicationId());
        this.displayName = atlasCompatApiFactory.getPlatformApplicationDisplayName();
        this.version = atlasCompatApiFactory.getPlatformApplicationVersion();
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        // The context path is the path part of the canonical base URL: a base URL whose path is
        // /jira gives /jira, while a path of / or an empty path gives an empty string.
        String path = URI.create(baseUrl).getPath();
        this.contextPath = path == null || path.equals("/") ? "" : path;
        // The login URI is built to return to frontendUrl, or to the base URL when that is null;
        // String.valueOf turns a null answer into the text null, so the field itself is never
        // null.
        this.loginUrl = String.valueOf(loginUriProvider.getLoginUri(URI.create(frontendUrl != null ? frontendUrl : baseUrl)));
        this.serverId = licenseHandler.getServerId();
    }

    private static Application toApplication(String platformId) {
        // String.valueOf turns a null platform ID into the text null, which matches no case and
        // gives OTHER instead of a NullPointerException in the switch.
        switch (String.valueOf(platformId)) {
            case "jira":
                return Application.JIRA;
            case "conf":
                return Application.CONFLUENCE;
            case "bitbucket":
                return Application.BITBUCKET;
            case "bamboo":
                return Application.BAMBOO;
            case "fisheye":
                return Application.FECRU;
            case "crowd":
                return Application.CROWD;
            default:
                return Application.OTHER;
        }
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public Set<SubApplication> getSubApplications() {
        // Always the same immutable empty set.
        return Collections.emptySet();
    }

    @Override
    public String getApplicationDisplayName() {
        return displayName;
    }

    @Override
    public String getApplicationVersion() {
        return version;
    }

    @Override
    public String getApplicationBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getApplicationContextPath() {
        return contextPath;
    }

    @Override
    public String getApplicationLoginUrl() {
        return loginUrl;
    }

    @Override
    public String getApplicationServerId() {
        return serverId;
    }
}
