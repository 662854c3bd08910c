/* Stand-in for the host API: secure administrator sessions (web sudo). */
package com.atlassian.sal.api.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface WebSudoManager {

    /** True if the request may run, i.e. it belongs to a web sudo session. */
    boolean canExecuteRequest(HttpServletRequest request);

    /** Sends the user on to the host's authentication for a web sudo session. */
    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);
}
