/*
 * Answers each request with a redirect to the external release-notes page for the running host
 * product and this plugin's version, telling clients not to cache it.
 */
package de.priritor.apitokenauth.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.objects.PluginProperties;
import de.priritor.apitokenauth.platform.PlatformSpecifics;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class RedirectToReleaseNotesServlet extends BasicServlet
{
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";

    private final PlatformSpecifics platformSpecifics;

    public RedirectToReleaseNotesServlet(final TemplateRenderer renderer, final PlatformSpecifics platformSpecifics,
                                         final PluginProperties pluginProperties)
    {
        super(renderer);
        this.platformSpecifics = platformSpecifics;
    }

    @Override
    public void processRequest(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        // Any host other than Confluence or Bitbucket falls back to "jira"; the two checks are
        // independent and at most one can match.
        String hostProduct = "jira";
        if (platformSpecifics.getHostProduct().equals(HostProduct.CONFLUENCE)) {
            hostProduct = "confluence";
        }

        if (platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET)) {
            hostProduct = "bitbucket";
        }

        /* Strip any suffix starting with '-' (e.g. -SNAPSHOT) from the app version */
        String appVersion = PluginProperties.getProperty("pluginVersion");
        // Cuts from the first hyphen on; a version without a hyphen is kept whole.
        if (appVersion.contains("-")) {
            appVersion = appVersion.substring(0, appVersion.indexOf('-'));
        }

        // Clients re-request each time, so the redirect follows the version installed at that
        // moment.
        resp.setHeader("cache-control", CC_NO_CACHE_VALUE);
        // The path is version, then product, then releasenotes; sendRedirect sets the status and
        // Location header and needs an uncommitted response.
        resp.sendRedirect("https://app-vendor.example/go/ata/" + appVersion + "/" + hostProduct + "/releasenotes");
    }
}
