/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host API: one audit event. */
public record AuditEvent(AuditType type, List<AuditResource> affectedObjects, List<ChangedValue> changedValues,
        List<AuditAttribute> extraAttributes) {

    public static Builder builder(AuditType type) {
        return new Builder(type);
    }

    /** Builds an {@link AuditEvent}. */
    public static final class Builder {
        private final AuditType type;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();

        private Builder(AuditType type) {
            this.type = type;
        }

        public Builder affectedObject(AuditResource resource) {
            affectedObjects.add(resource);
            return this;
        }

        public Builder changedValues(Collection<ChangedValue> values) {
            changedValues.addAll(values);
            return this;
        }

        public Builder extraAttributes(Collection<AuditAttribute> attributes) {
            extraAttributes.addAll(attributes);
            return this;
        }

        public AuditEvent build() {
            return new AuditEvent(type, List.copyOf(affectedObjects), List.copyOf(changedValues),
                    List.copyOf(extraAttributes));
        }
    }
}
