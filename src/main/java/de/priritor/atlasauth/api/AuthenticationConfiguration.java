package de.priritor.atlasauth.api;

/**
 * How a user is to be logged in: whether the user may be fetched from a remote directory and
 * whether Crowd directories are told to update the user. Both are off unless set.
 */
public record AuthenticationConfiguration(boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean fetchFromRemoteDirectory;
        private boolean triggerUpdateOnCrowdDirectories;

        private Builder() {}

        public Builder fetchFromRemoteDirectory(boolean fetchFromRemoteDirectory) {
            this.fetchFromRemoteDirectory = fetchFromRemoteDirectory;
            return this;
        }

        public Builder triggerUpdateOnCrowdDirectories(boolean triggerUpdateOnCrowdDirectories) {
            this.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
            return this;
        }

        public AuthenticationConfiguration build() {
            return new AuthenticationConfiguration(fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
        }
    }
}
