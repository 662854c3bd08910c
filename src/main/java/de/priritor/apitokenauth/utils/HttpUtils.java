package de.priritor.apitokenauth.utils;

import jakarta.ws.rs.core.CacheControl;

/**
 * Helpers for REST responses.
 */
public final class HttpUtils {

    /**
     * Cache control that makes clients and proxies revalidate the response before reusing it.
     */
    public static final CacheControl ccNoCache = noCache();

    private HttpUtils() {}

    private static CacheControl noCache() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    /**
     * The value as a JSON string through {@link GlobalObjectMapper}, or null when it cannot be
     * serialized (the mapper logs why).
     */
    public static String asJson(Object value) {
        return GlobalObjectMapper.serializeToJson(value).orElse(null);
    }
}
