package de.priritor.reconfigure.api;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Provides basic information about Atlassian the installed product base system and the running plugin.
 * The data provided here can only be changed on system upgrade and might be cached with extended lifetime in memory.
 */
public interface PluginInformationProvider {
    /**
     * Retrieve the inforamtion about the plugin. A request object is neeed as data is in the request path and may differ
     * between requests. Only applicable parts need to be filled, other may remain null.
     *
     * @param httpServletRequest The current HTTP request.
     *
     * @return The plugin's information.
     */
    PluginInformation getPluginInformation(HttpServletRequest httpServletRequest);

}
