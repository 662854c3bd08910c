/*
 * Bitbucket RemoteDirectoryAdapter whose operations all do nothing. findRemoteUser returns null
 * whatever the attribute, value, directory and create/update flags. Updating a remote user,
 * assigning directory default groups and triggering a Crowd update leave the directory untouched.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasauth.impl.AuthenticationAttribute;
import de.priritor.atlasauth.impl.RemoteDirectoryAdapter;

import java.security.Principal;

@BitbucketComponent
public class BitbucketRemoteDirectoryAdapter implements RemoteDirectoryAdapter {
    @Override
    public Principal findRemoteUser(AuthenticationAttribute authenticationAttribute, String value, Directory directory, boolean create, boolean update) {
        return null;
    }

    @Override
    public void updateRemoteUser(String username, Directory directory, boolean create, boolean update) {

    }

    @Override
    public void assignDirectoryDefaultGroups(Principal principal, Directory directory) {

    }

    @Override
    public void triggerUpdateInCrowd(String username, Directory directory) {

    }
}
