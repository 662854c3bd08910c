/* Stand-in for the host API: see the class comment. */
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

/** Stand-in for the host API: what the plug-in may know of its database. */
public interface ActiveObjectsModuleMetaData {

    DatabaseType getDatabaseType();
}
