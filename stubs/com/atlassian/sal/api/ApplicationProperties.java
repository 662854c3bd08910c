/* Stand-in for the host API: facts about the host application. */
package com.atlassian.sal.api;

public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    /** The product's id: jira, conf or bitbucket. */
    String getPlatformId();

    String getVersion();
}
