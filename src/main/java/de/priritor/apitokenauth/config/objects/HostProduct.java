/*
 * Host applications; addDefaults chooses default endpoint prefixes from this value.
 */
package de.priritor.apitokenauth.config.objects;

public enum HostProduct {
    JIRA,
    CONFLUENCE,
    BITBUCKET,
    BAMBOO,
    FECRU
}
