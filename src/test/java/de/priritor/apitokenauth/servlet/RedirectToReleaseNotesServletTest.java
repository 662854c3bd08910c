/*
 * Starts a Confluence test host, calls the release-notes servlet without credentials, and checks
 * for a 302 redirect to a URL that holds the version and then the product, sent with headers that
 * forbid caching.
 */
package de.priritor.apitokenauth.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.priritor.apitokenauth.TestHost;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The release-notes servlet redirects to the notes of the running version and product. */
class RedirectToReleaseNotesServletTest {

    @Test
    void redirectsToReleaseNotesOfVersionWithoutSuffixAndProduct() throws Exception {
        // Stopped in the finally block, so a failing assertion does not leave the host running.
        TestHost host = TestHost.start("confluence", false);
        try {
            HttpResponse<String> response = host.call("GET", "/plugins/servlet/de.priritor.apitokenauth/releasenotes", null, null);

            assertEquals(302, response.statusCode());
            // The version is 3.0.0 with no suffix; the product segment is the name passed to
            // TestHost.start.
            assertEquals("https://app-vendor.example/go/ata/3.0.0/confluence/releasenotes",
                    response.headers().firstValue("Location").orElse(null));
            assertEquals("no-cache, no-store, must-revalidate", response.headers().firstValue("Cache-Control").orElse(null));
        } finally {
            host.stop();
        }
    }
}
