/*
 * Decides Confluence application access by looking up the profile's user key through the user
 * accessor and asking the access manager whether that user has licensed access. The platform
 * version decides which static type holds the looked-up user. A method missing at runtime is
 * logged and treated as no access.
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.factory.util.Version;

import jakarta.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluencePermissionCheckerImpl implements ApplicationPermissionChecker {
    private static final Logger logger = LoggerFactory.getLogger(ConfluencePermissionCheckerImpl.class);

    private final UserAccessor userAccessor;
    private final ConfluenceAccessManager confluenceUserManager;

    private final AtlasCompatApiFactory atlasCompatApiFactory;

    @Inject
    public ConfluencePermissionCheckerImpl(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport ConfluenceAccessManager confluenceUserManager, AtlasCompatApiFactory atlasCompatApiFactory) {
        this.userAccessor = userAccessor;
        this.confluenceUserManager = confluenceUserManager;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
    }

    @Override
    public boolean canUseApplication(@Nullable UserProfile userProfile) {
        // No profile means no access, and no lookup is made.
        if (userProfile == null) {
            return false;
        }

        try {
            // For 8.8.0 and later, 8.8.0 itself included, the user is held as ConfluenceUser, so
            // Java binds the getUserAccessStatus overload for that type at compile time; older
            // versions take the User-typed call below.
            if (Version.of(atlasCompatApiFactory.getPlatformApplicationVersion()).isGreaterThanOrEqual("8.8.0")) {
                ConfluenceUser confluenceUser = userAccessor.getUserByKey(userProfile.getUserKey());
                return confluenceUserManager.getUserAccessStatus(confluenceUser).hasLicensedAccess();
            }

            User user = userAccessor.getUserByKey(userProfile.getUserKey());
            return confluenceUserManager.getUserAccessStatus(user).hasLicensedAccess();
        } catch (NoSuchMethodError e) {
            logger.error("Unable to detect if user is allowed to use the application", e);
            return false;
        }
    }
}
