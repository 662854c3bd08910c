/*
 * Spring component that turns a SAL user profile into a new UserInformationImpl on every call,
 * passing along the injected time zone manager and locale resolver. It keeps no state beyond these
 * two collaborators.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.api.UserInformation;
import de.priritor.reconfigure.api.UserInformationProvider;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DefaultUserInformationProvider implements UserInformationProvider {

    private final TimeZoneManager timeZoneManager;

    private final LocaleResolver localeResolver;

    @Inject
    public DefaultUserInformationProvider(
            @ComponentImport TimeZoneManager timeZoneManager,
            @ComponentImport LocaleResolver localeResolver) {

        this.timeZoneManager = timeZoneManager;
        this.localeResolver = localeResolver;
    }

    @Override
    public UserInformation getUserInformation(UserProfile userProfile) {
        // All values are read inside the UserInformationImpl constructor, at call time.
        return new UserInformationImpl(userProfile, timeZoneManager, localeResolver);
    }
}
