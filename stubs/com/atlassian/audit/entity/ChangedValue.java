/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: one changed value of an audit event, before and after. */
public record ChangedValue(String key, String from, String to) {

    public static Builder fromI18nKeys(String key) {
        return new Builder(key);
    }

    /** Builds a {@link ChangedValue}. */
    public static final class Builder {
        private final String key;
        private String from;
        private String to;

        private Builder(String key) {
            this.key = key;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public ChangedValue build() {
            return new ChangedValue(key, from, to);
        }
    }
}
