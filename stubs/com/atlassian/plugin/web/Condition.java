/* Stand-in for the host API: decides whether a web item is shown. */
package com.atlassian.plugin.web;

import java.util.Map;

public interface Condition {

    /** Called once with the condition's parameters from the plug-in descriptor. */
    void init(Map<String, String> params);

    /** The context holds the page's objects, e.g. "currentUser". */
    boolean shouldDisplay(Map<String, Object> context);
}
