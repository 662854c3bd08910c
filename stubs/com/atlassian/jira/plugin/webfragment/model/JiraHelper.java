/* Stand-in for the host API: see the class comment. */
package com.atlassian.jira.plugin.webfragment.model;

/** Stand-in for the host API: what Jira hands a web condition beside the user (nothing is read from it here). */
public class JiraHelper {
}
