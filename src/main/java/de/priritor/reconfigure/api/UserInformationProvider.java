package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

/**
 * Provides information about the user that is relevant to ReConfigure. Only data that is accounted for later data analysis may
 * be accessed and sent. Plugin-side obfuscation is required wherever possible to prevent data leaks if data collection endpoint
 * in config or in code is forged.
 */
public interface UserInformationProvider {

    /**
     * Builds user details for the given profile. Identifying values should be hashed wherever
     * possible, as the interface rules require.
     */
    UserInformation getUserInformation(UserProfile userProfile);
}
