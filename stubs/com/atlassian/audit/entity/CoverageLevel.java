/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: the audit coverage level at which an event is written. */
public enum CoverageLevel {
    BASE
}
