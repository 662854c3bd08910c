/* Stand-in for the host API: a user of the application. */
package com.atlassian.bitbucket.user;

public interface ApplicationUser {

    /** The numeric id; its string form is the user's key. */
    int getId();

    String getName();
}
