package de.priritor.apitokenauth.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A wrapper for {@link HttpServletRequest} that hides the {@code Authorization} header, so the
 * host authenticates the request through its session and not through the header again.
 */
public class RemoveAuthorizationHeaderRequestWrapper extends HttpServletRequestWrapper {

    private static final String AUTHORIZATION = "Authorization";

    private final boolean removeAuthorizationHeader;

    /**
     * With removeAuthorizationHeader false, the wrapper passes every header on unchanged.
     */
    public RemoveAuthorizationHeaderRequestWrapper(HttpServletRequest request, boolean removeAuthorizationHeader) {
        super(request);
        this.removeAuthorizationHeader = removeAuthorizationHeader;
    }

    // Header names are compared case-insensitively, as HTTP defines them.
    private boolean isHidden(String name) {
        return removeAuthorizationHeader && AUTHORIZATION.equalsIgnoreCase(name);
    }

    @Override
    public String getHeader(String name) {
        return isHidden(name) ? null : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return isHidden(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        final Enumeration<String> headerNames = super.getHeaderNames();
        // A container may refuse to list the headers and return null.
        if (!removeAuthorizationHeader || headerNames == null) {
            return headerNames;
        }
        final List<String> names = Collections.list(headerNames);
        names.removeIf(AUTHORIZATION::equalsIgnoreCase);
        return Collections.enumeration(names);
    }
}
