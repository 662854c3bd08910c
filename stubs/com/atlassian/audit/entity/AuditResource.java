/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: an object an audit event is about. */
public record AuditResource(String name, String type, String id) {

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    /** Builds an {@link AuditResource}. */
    public static final class Builder {
        private final String name;
        private final String type;
        private String id;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public AuditResource build() {
            return new AuditResource(name, type, id);
        }
    }
}
