package de.priritor.reconfigure.api;

/**
 * Information about the current user. Does not need to provide all methods as not all of them are relevant for every plugin.
 */
public interface UserInformation {
    /**
     * key of the current user. We strongly recommend hashing it, but when there are compliance issues, may just be sent without
     * the danger of really getting usernames
     */
    String getUserKey();

    /**
     * The user name of the current user. We strongly recommend hashing the value.
     */
    String getUserName();

    /**
     * The full name of the current user. We strongly recommend hashing the value.
     */
    String getUserFullName();

    /**
     * The E-Mail address of the current user. We strongly recommend hashing the value.
     */
    String getUserEmail();

    /**
     * The current user's time zone as returned by the selected Locale
     */
    String getUserTimezone();

    /**
     * The user's locale as returned by the ApplicationProperties service
     */
    String getUserLocale();
}
