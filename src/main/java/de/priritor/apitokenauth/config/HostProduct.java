package de.priritor.apitokenauth.config;

/**
 * Enumeration representing different host products.
 * <p>
 * This enum is used to represent the various Atlassian products that the plugin may be deployed on.
 * </p>
 */
public enum HostProduct {

    /**
     * Atlassian Jira - an issue and project tracking tool.
     */
    JIRA,

    /**
     * Atlassian Confluence - a collaboration and content management system.
     */
    CONFLUENCE,

    /**
     * Atlassian Bitbucket - a source code repository hosting service.
     */
    BITBUCKET,

    /**
     * Atlassian Bamboo - a continuous integration and deployment tool.
     */
    BAMBOO,

    /**
     * Atlassian Fisheye and Crucible - code review and source code management tools.
     */
    FECRU
}
