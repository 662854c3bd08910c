package de.priritor.atlasuser.api.user;

import java.util.Map;
import java.util.Optional;

/**
 * A host user as a set of named attributes.
 */
public class AtlasUser {

    public static final String ATTR_USER_KEY = "ATTR_USER_KEY";
    public static final String ATTR_USERNAME = "ATTR_USERNAME";
    public static final String ATTR_EMAIL = "ATTR_EMAIL";

    private final Map<String, Object> attributes;
    private final boolean active;

    public AtlasUser(Map<String, Object> attributes, boolean active) {
        this.attributes = attributes;
        this.active = active;
    }

    /**
     * The attribute's value, empty when the user has none.
     */
    public Optional<Object> get(String attribute) {
        return Optional.ofNullable(attributes.get(attribute));
    }

    public boolean isActive() {
        return active;
    }
}
