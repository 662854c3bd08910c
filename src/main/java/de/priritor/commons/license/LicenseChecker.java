/*
 * Turns the host's app-licence answer into a LicenseStatus on each call, with no caching, so a
 * licence change shows on the next call. A failed read, a missing licence, an invalid one and an
 * expired one each give an unlicensed status with its reason. Only a licence that passes all four
 * checks is licensed, and every status built here is marked as enforced.
 */
package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Asks the host's app-licence service for the app's licence on every call. The licence is always
 * enforced: without a valid, unexpired licence the status is unlicensed.
 */
@Component
public class LicenseChecker {

    private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public LicenseStatus checkLicense() {
        Optional<PluginLicense> license;
        try {
            license = pluginLicenseManager.getLicense();
        } catch (RuntimeException e) {
            // A RuntimeException from the licence service is logged and turned into an unlicensed
            // status instead of reaching the caller.
            logger.error("Could not read the app license", e);
            return unlicensed("The app license could not be read.");
        }
        // Null is checked as well as empty, so a service answering null gives the same status as
        // having no licence.
        if (license == null || license.isEmpty()) {
            return unlicensed("No app license is installed.");
        }
        if (!license.get().isValid()) {
            return unlicensed("The app license is not valid: " + license.get().getError().orElse("unknown reason"));
        }
        Optional<Instant> expiryDate = license.get().getExpiryDate();
        // A licence without an expiry date counts as unexpired, and since isBefore is strict one
        // expiring exactly now still passes.
        if (expiryDate.isPresent() && expiryDate.get().isBefore(Instant.now())) {
            return unlicensed("The app license expired on " + expiryDate.get() + ".");
        }
        return new LicenseStatus(true, true, "The app license is valid.");
    }

    private static LicenseStatus unlicensed(String message) {
        return new LicenseStatus(false, true, message);
    }
}
