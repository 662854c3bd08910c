/*
 * For each product, starts a host, restricts token creation and use to groups, and fetches
 * /profile as different users to see whether the API Tokens link appears. Going by the assertion
 * messages, alice may use tokens, admin may create them on behalf of others, and bob may do
 * neither until the create list names users. An anonymous request does not see the link.
 */
package de.priritor.apitokenauth.permissions.conditions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.apitokenauth.TestHost;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The user-profile link shows for users who may create or use tokens, on each product. */
class ShowAppLinkInUserProfileTest {

    private static final String LINK = "API Tokens";

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bitbucket"})
    void linkShownToPermittedUsersOnly(String product) throws Exception {
        TestHost host = TestHost.start(product, false);
        try {
            // Everyone-flags off, so only the three group lists decide who sees the link.
            host.configure(config -> {
                config.setEveryoneCanCreateToken(false);
                config.setEveryoneCanUseToken(false);
                config.setGroupsWithCreateTokenPermission(List.of());
                config.setGroupsWithUseTokenPermission(List.of("developers"));
                config.setGroupsWithCreateTokenOnBehalfPermission(List.of("administrators"));
            });

            assertTrue(profile(host, "alice").contains(LINK), "may use tokens");
            assertTrue(profile(host, "admin").contains(LINK), "may create tokens on behalf");
            assertFalse(profile(host, "bob").contains(LINK), "may do none");
            // Without an Authorization header the request is anonymous.
            assertFalse(host.call("GET", "/profile", null, null).body().contains(LINK), "anonymous");

            // Opening creation to the users group makes bob, who matched none of the lists before,
            // see the link.
            host.configure(config -> config.setGroupsWithCreateTokenPermission(List.of("users")));
            assertTrue(profile(host, "bob").contains(LINK), "may create tokens");
        } finally {
            host.stop();
        }
    }

    private static String profile(TestHost host, String user) throws Exception {
        // The user name doubles as the password in Basic auth.
        return host.call("GET", "/profile", TestHost.basic(user, user), null).body();
    }
}
