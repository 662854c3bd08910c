/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: a named value shown with an audit event. */
public record AuditAttribute(String nameI18nKey, String value) {

    public static Builder fromI18nKeys(String nameI18nKey, String value) {
        return new Builder(new AuditAttribute(nameI18nKey, value));
    }

    /** Builds an {@link AuditAttribute}. */
    public static final class Builder {
        private final AuditAttribute attribute;

        private Builder(AuditAttribute attribute) {
            this.attribute = attribute;
        }

        public AuditAttribute build() {
            return attribute;
        }
    }
}
