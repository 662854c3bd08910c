/* Stand-in host: see the class comment. */
package com.atlassian.standin.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.standin.ao.StandInActiveObjects;
import com.atlassian.standin.audit.StandInAuditService;
import com.atlassian.standin.bitbucket.StandInClusterService;
import com.atlassian.standin.bitbucket.StandInPermissionService;
import com.atlassian.standin.bitbucket.StandInSecurityService;
import com.atlassian.standin.bitbucket.StandInUserService;
import com.atlassian.standin.confluence.StandInAccessModeService;
import com.atlassian.standin.confluence.StandInConfluenceAccessManager;
import com.atlassian.standin.confluence.StandInConfluenceClusterNode;
import com.atlassian.standin.confluence.StandInConfluenceWebSudoManager;
import com.atlassian.standin.confluence.StandInUserAccessor;
import com.atlassian.standin.jira.StandInGlobalPermissionManager;
import com.atlassian.standin.jira.StandInJiraClusterNode;
import com.atlassian.standin.jira.StandInLoginService;
import com.atlassian.standin.license.StandInPluginLicenseManager;
import com.atlassian.standin.sal.StandInApplicationProperties;
import com.atlassian.standin.sal.StandInComponents;
import com.atlassian.standin.sal.StandInEventPublisher;
import com.atlassian.standin.sal.StandInLicenseHandler;
import com.atlassian.standin.sal.StandInLocaleResolver;
import com.atlassian.standin.sal.StandInLoginUriProvider;
import com.atlassian.standin.sal.StandInOsgiContainerManager;
import com.atlassian.standin.sal.StandInPluginSettingsFactory;
import com.atlassian.standin.sal.StandInTemplateRenderer;
import com.atlassian.standin.sal.StandInTimeZoneManager;
import com.atlassian.standin.sal.StandInUserManager;
import com.atlassian.standin.sal.StandInWebSudoManager;
import com.atlassian.standin.scheduler.StandInSchedulerService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Stand-in host: creates the host services of one node of a product, by bean name. Nodes of one
 * product in the same JVM share the plugin settings and the database, as a cluster does.
 */
final class StandInServices {

    private static final Map<String, PluginSettingsFactory> SETTINGS = new ConcurrentHashMap<>();

    private StandInServices() {
    }

    static Map<String, Object> create(String product, String nodeId) {
        Map<String, Object> services = new LinkedHashMap<>();
        StandInEventPublisher eventPublisher = new StandInEventPublisher();
        StandInApplicationProperties applicationProperties = new StandInApplicationProperties();
        StandInLoginUriProvider loginUriProvider = new StandInLoginUriProvider(applicationProperties);
        services.put("eventPublisher", eventPublisher);
        services.put("applicationProperties", applicationProperties);
        services.put("loginUriProvider", loginUriProvider);
        services.put("salWebSudoManager", new StandInWebSudoManager(loginUriProvider));
        services.put("salUserManager", new StandInUserManager());
        services.put("pluginSettingsFactory", SETTINGS.computeIfAbsent(product, p -> new StandInPluginSettingsFactory()));
        services.put("timeZoneManager", new StandInTimeZoneManager());
        services.put("localeResolver", new StandInLocaleResolver());
        services.put("licenseHandler", new StandInLicenseHandler());
        services.put("templateRenderer", new StandInTemplateRenderer());
        services.put("osgiContainerManager", new StandInOsgiContainerManager());
        // Unlike Active Objects in a real product, which keeps its tables in the product's own
        // database, this stub uses an H2 in-memory database named per product; DB_CLOSE_DELAY=-1
        // keeps it alive until the JVM ends instead of dropping it when its last connection
        // closes.
        services.put("activeObjects", new StandInActiveObjects("jdbc:h2:mem:ao-" + product + ";DB_CLOSE_DELAY=-1"));
        services.put("auditService", new StandInAuditService());
        services.put("schedulerService", new StandInSchedulerService());
        services.put("pluginLicenseManager", new StandInPluginLicenseManager());
        switch (product) {
            case "jira" -> {
                StandInJiraClusterNode node = new StandInJiraClusterNode(nodeId);
                services.put("clusterManager", node);
                services.put("clusterMessagingService", node.getMessagingService());
                services.put("loginService", new StandInLoginService());
                services.put("globalPermissionManager", new StandInGlobalPermissionManager());
            }
            case "confluence" -> {
                services.put("clusterManager", new StandInConfluenceClusterNode(nodeId, eventPublisher));
                services.put("userAccessor", new StandInUserAccessor());
                services.put("confluenceAccessManager", new StandInConfluenceAccessManager());
                services.put("webSudoManager", new StandInConfluenceWebSudoManager());
                services.put("accessModeService", new StandInAccessModeService());
            }
            case "bitbucket" -> {
                services.put("clusterService", new StandInClusterService(nodeId));
                services.put("userService", new StandInUserService());
                services.put("securityService", new StandInSecurityService());
                services.put("permissionService", new StandInPermissionService());
            }
            default -> throw new IllegalArgumentException("Unknown product " + product + ": jira, confluence or bitbucket");
        }
        System.setProperty("host.version", System.getProperty("host.version", "10.0.0"));
        System.setProperty("host.displayName", System.getProperty("host.displayName", capitalize(product)));
        return services;
    }

    static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The host's static component look-ups answer from this node's context. */
    static void installLookups(GenericApplicationContext context) {
        StandInComponents.install(type -> context.getBeanProvider(type).getIfAvailable(),
                name -> context.containsBean(name) ? context.getBean(name) : null);
        ComponentAccessor.setLookup(type -> context.getBeanProvider(type).getIfAvailable());
    }

    /** Publishes the plug-in's enabled event, as the plug-in system does once its components exist. */
    static void enablePlugin(GenericApplicationContext context, String pluginKey) {
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(() -> pluginKey));
    }
}
