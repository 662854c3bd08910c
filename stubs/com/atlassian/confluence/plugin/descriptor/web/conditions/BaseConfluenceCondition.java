/* Stand-in for the host API: see the class comment. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.standin.confluence.StandInUserAccessor;
import com.atlassian.standin.host.StandInRequestContext;

import java.util.Map;

/** Stand-in for the host API: Confluence's web condition, asked with the logged-in user of the request being served. */
public abstract class BaseConfluenceCondition implements Condition {

    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        ConfluenceUser user = StandInRequestContext.currentUser()
                .map(u -> new StandInUserAccessor.Account(u.key())).orElse(null);
        return shouldDisplay(() -> user);
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
