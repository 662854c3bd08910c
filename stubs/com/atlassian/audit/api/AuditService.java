/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

/** Stand-in for the host API: the host's audit log. */
public interface AuditService {

    void audit(AuditEvent event);
}
