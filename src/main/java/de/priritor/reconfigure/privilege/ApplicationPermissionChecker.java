/*
 * Contract for deciding whether a user profile, possibly null, may use the host application.
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.sal.api.user.UserProfile;

import jakarta.annotation.Nullable;

public interface ApplicationPermissionChecker {
    boolean canUseApplication(@Nullable UserProfile userProfile);
}
