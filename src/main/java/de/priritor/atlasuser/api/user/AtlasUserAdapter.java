package de.priritor.atlasuser.api.user;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds host users by an attribute through the host's {@link UserManager}.
 */
@Named
public class AtlasUserAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AtlasUserAdapter.class);

    private final UserManager userManager;

    @Inject
    public AtlasUserAdapter(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * The one user whose attribute has the reference's value. The user manager knows the users of
     * all directories, so the directory id is not used. It has no active flag either, so every
     * user it returns counts as active.
     */
    public AtlasUserResult readFirstUniqueUser(AtlasUserReference reference) {
        final List<UserProfile> profiles = new ArrayList<>();
        try {
            switch (reference.attribute()) {
                case AtlasUser.ATTR_EMAIL -> userManager.findUserProfilesByEmail(reference.value()).forEach(profiles::add);
                case AtlasUser.ATTR_USERNAME -> profiles.add(userManager.getUserProfile(reference.value()));
                case AtlasUser.ATTR_USER_KEY -> profiles.add(userManager.getUserProfile(new UserKey(reference.value())));
                default -> throw new IllegalArgumentException("Unknown user attribute " + reference.attribute());
            }
        } catch (RuntimeException e) {
            logger.warn("User search by {} failed", reference.attribute(), e);
            return AtlasUserResult.error(AtlasUserResult.ErrorType.SEARCH_FAILED);
        }
        profiles.removeIf(profile -> profile == null);
        if (profiles.isEmpty()) {
            return AtlasUserResult.error(AtlasUserResult.ErrorType.NOT_FOUND);
        }
        if (profiles.size() > 1) {
            return AtlasUserResult.error(AtlasUserResult.ErrorType.NOT_UNIQUE);
        }
        final UserProfile profile = profiles.get(0);
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put(AtlasUser.ATTR_USER_KEY, profile.getUserKey().getStringValue());
        attributes.put(AtlasUser.ATTR_USERNAME, profile.getUsername());
        attributes.put(AtlasUser.ATTR_EMAIL, profile.getEmail());
        return AtlasUserResult.success(new AtlasUser(attributes, true));
    }
}
