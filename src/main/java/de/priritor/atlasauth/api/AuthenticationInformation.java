/*
 * Holds only the username of the user to log in, and a builder that leaves it null unless set.
 */
package de.priritor.atlasauth.api;

/**
 * Who is to be logged in.
 */
public record AuthenticationInformation(String username) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String username;

        private Builder() {}

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        /**
         * No check happens here; SalPrincipalProvider turns a null username into an unknown user.
         */
        public AuthenticationInformation build() {
            return new AuthenticationInformation(username);
        }
    }
}
