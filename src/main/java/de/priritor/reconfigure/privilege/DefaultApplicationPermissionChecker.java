/*
 * Registered for Jira, Bitbucket and Bamboo, where any non-null user profile counts as allowed to
 * use the application and no license lookup is made.
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.user.UserProfile;

import org.jetbrains.annotations.Nullable;

@JiraComponent
@BitbucketComponent
@BambooComponent
public class DefaultApplicationPermissionChecker implements ApplicationPermissionChecker {
    @Override
    public boolean canUseApplication(@Nullable UserProfile userProfile) {
        return userProfile != null;
    }
}
