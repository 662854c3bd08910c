/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: the kind of an audit event, a category and an action. */
public record AuditType(CoverageArea area, CoverageLevel level, String categoryI18nKey, String actionI18nKey) {

    public static Builder fromI18nKeys(CoverageArea area, CoverageLevel level, String categoryI18nKey,
            String actionI18nKey) {
        return new Builder(new AuditType(area, level, categoryI18nKey, actionI18nKey));
    }

    /** Builds an {@link AuditType}. */
    public static final class Builder {
        private final AuditType type;

        private Builder(AuditType type) {
            this.type = type;
        }

        public AuditType build() {
            return type;
        }
    }
}
