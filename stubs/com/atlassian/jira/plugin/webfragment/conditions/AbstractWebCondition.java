/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.standin.host.StandInRequestContext;

import java.util.Map;

/** Stand-in for the host API: Jira's web condition, asked with the logged-in user of the request being served. */
public abstract class AbstractWebCondition implements Condition {

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ApplicationUser user = StandInRequestContext.currentUser().map(u -> (ApplicationUser) u::key).orElse(null);
        return shouldDisplay(user, new JiraHelper());
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
