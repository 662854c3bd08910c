/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.user.ConfluenceUser;

/** Stand-in for the host API: what Confluence hands a web condition. */
public interface WebInterfaceContext {
    /** The logged-in user, null when anonymous. */
    ConfluenceUser getCurrentUser();
}
