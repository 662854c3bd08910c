package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * Information about the application environment
 */
public interface SystemInformationApplication {

    /**
     * The JNDI name
     */
    String getDbName();

    /**
     * The database version string
     */
    String getDbVersion();

    /**
     * The descriptor (value of key specified by {@link #getDbDescriptorLabel()})
     */
    String getDbDescriptorValue();

    /**
     * The used application server driver string
     */
    String getAppServer();

    /**
     * The database name
     */
    String getDatabaseType();

    /**
     * The license descriptor label
     */
    String getDbDescriptorLabel();

    /**
     * The installation type (one of: Product, Webapp, Plugin, Other)
     */
    String getInstallationType();

    /**
     * May the AppDynamics Java Agent be used at all, or will it conflict with ReConfigure
     */
    Boolean getMayUseAppDynamicsAgent();

    /**
     * Whether a Java agent is in use
     */
    Boolean getUsesJavaAgent();

    /**
     * The collation setting of the database
     */
    public String getDbCollation();

    /**
     * The database product version
     */
    public String getDbProductVersion();

    /**
     * The name of the database driver in use
     */
    public String getDbDriverName();

    /**
     * The database driver version in use
     */
    public String getDbDriverVersion();

    /**
     * The Database URL
     */
    public String getDbURL();

    /**
     * Indicate whether clustering is used
     */
    public Boolean getClustering();

    /**
     * Return the current Cluster Node ID. Returns empty in non-clustered installations.
     */
    public String getClusterNodeId();

    /**
     * The IDs of the installed cluster nodes, or an empty Set if no cluster is used.
     */
    public Set<String> getClusterNodes();

}
