/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

/**
 * Stand-in host: facts about the host, read from the system properties that the host sets: {@code host.port},
 * {@code host.product} (jira, confluence or bitbucket), {@code host.displayName} and {@code host.version}.
 * The host serves from the root context on 127.0.0.1.
 */
public class StandInApplicationProperties implements ApplicationProperties {

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE ? "" : "http://127.0.0.1:" + System.getProperty("host.port");
    }

    @Override
    public String getDisplayName() {
        return System.getProperty("host.displayName");
    }

    @Override
    public String getPlatformId() {
        String product = System.getProperty("host.product");
        return "confluence".equals(product) ? "conf" : product;
    }

    @Override
    public String getVersion() {
        return System.getProperty("host.version");
    }
}
