package de.priritor.commons.util;

import java.net.URI;

/**
 * Small URL helpers.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * @return true if the value is an absolute http or https URL with a host.
     */
    public static boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
