/* Stand-in for the host API: see the class comment. */
package com.atlassian.audit.entity;

/** Stand-in for the host API: the area an audit event belongs to. */
public enum CoverageArea {
    ECOSYSTEM
}
