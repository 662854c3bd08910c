package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * This class provides freezed information about the application in which the plugin is running. It is initialized
 * once at plugin start.
 */
public interface ApplicationInformation {

    /**
     * The Atlassian application which is used by this ReConfigure installation.
     */
    public enum Application {
        /**
         * OTHER covers any host not listed; every isX helper below returns false for it.
         */
        OTHER,
        JIRA,
        CONFLUENCE,
        BITBUCKET,
        BAMBOO,
        FECRU,
        CROWD
    }

    /**
     * Some applications have different sub-applications. This applies for Jira which can be Jira Software as well as
     * Jira Service Desk.
     * This sub-application is currently for information purposes only.
     */
    public enum SubApplication {
        /**
         * The application is (or includes) Jira Software.
         */
        JIRA_SOFTWARE,
        /**
         * The application is (or includes) Jira Service Desk.
         */
        JIRA_SERVICE_DESK
    }

    /**
     * The application that this ReConfigure install is installed for
     */
    public Application getApplication();

    /**
     * Get the sub-applications that are enabled (relevant for example for Jira - Jira Software or Jira Service Desk)
     *
     * @return The SubApplication(s) that are present for this ReConfigure install, or an empty Set of no SubApplication
     * is available.
     */
    public Set<SubApplication> getSubApplications();

    /**
     * The display name of the current application, could be the installed name, e.g. JIRA, Bitbucket etc.
     */
    public String getApplicationDisplayName();

    /**
     * Get the version of the application (e.g. 8.0.0)
     */
    public String getApplicationVersion();

    /**
     * These helpers compare enum identity, so exactly one of them is true for a listed
     * Application.
     */
    default public boolean isJira() {
        return getApplication() == Application.JIRA;
    }

    default public boolean isConfluence() {
        return getApplication() == Application.CONFLUENCE;
    }

    default public boolean isBitbucket() {
        return getApplication() == Application.BITBUCKET;
    }

    default public boolean isBamboo() {
        return getApplication() == Application.BAMBOO;
    }

    default public boolean isFeCru() {
        return getApplication() == Application.FECRU;
    }

    default public boolean isCrowd() {
        return getApplication() == Application.CROWD;
    }

    /**
     * Sub-application checks depend on getSubApplications() returning an empty Set rather than
     * null; a null here throws NullPointerException. Jira may report both sub-applications, so
     * isJiraServicedesk and isJiraSoftware can both be true.
     */
    default public boolean isJiraServicedesk() {
        return getSubApplications().contains(SubApplication.JIRA_SERVICE_DESK);
    }

    default public boolean isJiraSoftware() {
        return getSubApplications().contains(SubApplication.JIRA_SOFTWARE);
    }

    /**
     * The canonical base URL, as set in the application's settings.
     */
    public String getApplicationBaseUrl();

    /**
     * The context path as defined for the current application.
     */
    public String getApplicationContextPath();

    /**
     * The login URL for the current application. This may be different depending on SSO or different login mechanisms.
     */
    public String getApplicationLoginUrl();

    /**
     * @return The ID of the current application.
     */
    public String getApplicationServerId();

}
