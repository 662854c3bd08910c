package de.priritor.atlascompat.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Tells which host application the plug-in runs in, as the host's application properties report
 * it.
 */
@Component
public class AtlasCompatApiFactory {

    private final ApplicationProperties applicationProperties;

    @Inject
    public AtlasCompatApiFactory(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * @return The platform id of the host, e.g. jira, conf or bitbucket.
     */
    public String getPlatformApplicationId() {
        return applicationProperties.getPlatformId();
    }

    /**
     * @return The version of the host, e.g. 9.4.0.
     */
    public String getPlatformApplicationVersion() {
        return applicationProperties.getVersion();
    }

    /**
     * @return The display name of the host, e.g. Jira.
     */
    public String getPlatformApplicationDisplayName() {
        return applicationProperties.getDisplayName();
    }
}
