package de.priritor.atlasauth.impl;

import com.atlassian.crowd.embedded.api.Directory;

import java.security.Principal;

/**
 * Reaches users in a remote directory, such as a Crowd or LDAP directory of the host.
 */
public interface RemoteDirectoryAdapter {

    /**
     * The user whose attribute has the value, or null. With create or update set, the user is
     * created or updated in the host from the directory.
     */
    Principal findRemoteUser(AuthenticationAttribute authenticationAttribute, String value, Directory directory,
                             boolean create, boolean update);

    void updateRemoteUser(String username, Directory directory, boolean create, boolean update);

    void assignDirectoryDefaultGroups(Principal principal, Directory directory);

    void triggerUpdateInCrowd(String username, Directory directory);
}
