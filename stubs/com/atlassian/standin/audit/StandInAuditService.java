/* Stand-in host: see the class comment. */
package com.atlassian.standin.audit;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in host: the audit log. Logs every event with all its fields and keeps the last ones. */
public class StandInAuditService implements AuditService {

    private static final Logger log = LoggerFactory.getLogger("host.audit");
    private static final int KEPT = 200;

    private final Deque<AuditEvent> events = new ArrayDeque<>();

    @Override
    public void audit(AuditEvent event) {
        log.info("{}", event);
        synchronized (events) {
            events.addLast(event);
            if (events.size() > KEPT) {
                events.removeFirst();
            }
        }
    }

    /** The last events audited, oldest first. */
    public List<AuditEvent> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void clear() {
        synchronized (events) {
            events.clear();
        }
    }
}
