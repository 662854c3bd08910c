package de.priritor.reconfigure.api;

import de.priritor.reconfigure.systeminformation.TomcatServerInformation;

import java.util.Set;

/**
 * Information about the system on which the plugin is running
 */
public interface SystemInformation {

    /**
     * Operating system name
     */
    String getOsName();

    /**
     * Operating system version
     */
    String getOsVersion();

    /**
     * Operating system architecture
     */
    String getOsArchitecture();

    /**
     * Java runtime JVM name
     */
    String getJvmName();

    /**
     * Java runtime JVM version name
     */
    String getJvmVersion();

    /**
     * Java runtime version name
     */
    String getJavaRuntimeVersion();

    /**
     * Installed (and active?) plugins
     */
    Set<String> getPlugins();

    /**
     * Tomcat server information
     */
    TomcatServerInformation getTomcatServerInfo();
}
