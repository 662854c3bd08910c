package com.atlassian.jira.user;

/** Stand-in for the host API: a Jira user. */
public interface ApplicationUser {
    String getKey();
}
