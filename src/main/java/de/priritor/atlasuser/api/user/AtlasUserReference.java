package de.priritor.atlasuser.api.user;

/**
 * Names users by the value of one attribute, such as {@link AtlasUser#ATTR_EMAIL}.
 *
 * @param directoryId the directory to search, or -1 for all of them
 */
public record AtlasUserReference(String attribute, String value, long directoryId) {

    public static AtlasUserReference create(String attribute, String value, long directoryId) {
        return new AtlasUserReference(attribute, value, directoryId);
    }
}
