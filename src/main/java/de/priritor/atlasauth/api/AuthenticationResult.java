package de.priritor.atlasauth.api;

/**
 * The outcome of a login and a message telling why it failed. A result built without an outcome
 * is empty: its outcome and message are null.
 */
public final class AuthenticationResult {

    public enum Outcome {
        /** The user is logged in now. */
        SUCCESS,
        /** The user was logged in already. */
        ALREADY_AUTHORIZED,
        /** The user could not be logged in. */
        FAILED
    }

    private final Outcome outcome;
    private final String message;

    private AuthenticationResult(Outcome outcome, String message) {
        this.outcome = outcome;
        this.message = message;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {
        private Outcome outcome;
        private String message;

        private Builder() {}

        public Builder outcome(Outcome outcome) {
            this.outcome = outcome;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public AuthenticationResult build() {
            return new AuthenticationResult(outcome, message);
        }
    }
}
