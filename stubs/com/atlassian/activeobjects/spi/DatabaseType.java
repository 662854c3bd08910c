/* Stand-in for the host API: see the class comment. */
package com.atlassian.activeobjects.spi;

/** Stand-in for the host API: the kinds of database a host may run on. */
public enum DatabaseType {
    H2, MYSQL
}
