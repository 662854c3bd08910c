/* Stand-in for the host API: a user (the type Confluence's users extend). */
package com.atlassian.user;

public interface User {
}
