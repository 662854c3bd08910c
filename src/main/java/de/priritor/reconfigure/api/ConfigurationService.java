package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.Utils;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/**
 * This interface must be implemented by the plugins and returned by the PluginConfiguration class (Java and Frontend).
 * The ConfigurationService methods should be called in the right order, so there should be no NPEs if chained.
 * Versions are always loaded int main config, so a minimum version is known. If version of the main config is not
 * the version of the config actually to be edited (because of version number in path), the update() method should
 * save only that changes that are actually supported by the UI, and must set the new version number in main config.
 *
 * Version separation is implemented for compatibility changes only, not breaking changes. The latest class version
 * always has to provide all possible configuration properties (or persistence).
 *
 * @param <C> The backend configuration class implemented by the plugin.
 */
public interface ConfigurationService<C extends Configuration> {
    /**
     * Consent levels run from opt-out (-1) through use-system (0) to opt-in (1). A plugin that
     * does not override getAnalyticsConsentLevel reports opt-out.
     */
    public static final int ANALYTICS_CONSENT_LEVEL_OPT_OUT = -1;
    /**
     * Zero defers to the consent level set for the whole system instead of the plugin's own
     * choice.
     */
    public static final int ANALYTICS_CONSENT_LEVEL_USE_SYSTEM = 0; // use consent level for system
    public static final int ANALYTICS_CONSENT_LEVEL_OPT_IN = 1;

    /**
     * Returns the plugin family identifier split by underscore, e.g. mail_handler
     *
     * @return The plugin family identifier of the plugin.
     */
    public String getPluginFamily();

    /**
     * Get the priviledge required to access the specified path. The returned predicate can be negated if e.g. /admin is
     * passed as requiredPath, but the plugin is (mis)configured to be available for allowed for anonymous. Does not check
     * if login is required at all, just if login or admin privileges are required.
     *
     * @param privilegeFactory The factory to generate needed predicates. All predicates must be created with the same factory.
     * @param requiredPath  The module GUI path to which access is requested, e.g. /admin. Might be null, which should be
     *                      the "general" plugin path.
     *
     * @return The predicate to determine privileges
     * @throws IllegalArgumentException which will cause access lock-out if the module path is not relevant for the currently
     *                                  running or configured plugin and can not be determined from the ConfigurationService,
     *                                  e.g. because it is based on a runtime variable like a project key.
     */
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String requiredPath);

    /**
     * Determine whether WebSudo is required for the access. The default implementation never requires it.
     *
     * @param requiredPath The module GUI path to which access is requested, e.g. /admin. Might be null, which should be
     *                     the "general" plugin path.
     * @param accessMode The access mode (read or write)
     *
     * @return true if WebSudo is required, otherwise false
     */
    public default boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile userProfile, String requiredPath) {
        // By default WebSudo is never required, whatever the access mode, user or path.
        return false;
    }

    /**
     * Generate a basic frontend DTO that includes the basic configuration settings and the license state.
     *
     * @param request The incoming HTTP request.
     * @param userProfile The user profile passed for the request
     * @param requiredPath The required path, i.e. the queried module.
     * @return The generated frontend DTO
     * @throws ConfigurationLoadFailedException if the configuration can not be loaded
     */
    public FrontendDTO<C> getFrontendDTO(HttpServletRequest request, UserProfile userProfile, String requiredPath) throws ConfigurationLoadFailedException;

    /**
     * Validate the configuration (not the objectSync definition, which is checked by Reconfigure on loading)
     *
     * @param config       The configuration that should be validated
     * @param requiredPath The required path, i.e. the queried module.
     *
     * @return The validation result.
     */
    public ValidationResult validate(C config, String requiredPath);

    /**
     * Validates a definition fragment as part of user state saves, e.g. with a GUI in frontend-definition referenced by identifier.
     * Called before update().
     *
     * @param frontendStateFragment The definition fragment json
     * @param requiredPath          The required path, i.e. the queried module.
     * @param identifier            The identifier by which the definition is referenced inside the frontend-definition.
     *
     * @return The validation result (null is allowed to signal there are no errors at all)
     */
    @Nullable
    default ValidationResult validateFrontendStateFragment(String frontendStateFragment, String requiredPath, String identifier) throws IOException {
        // Unless getFrontendStateValidatableClass is overridden, this throws
        // UnsupportedOperationException. A plugin that accepts fragments must override one of the
        // two methods.
        Class<? extends Validatable> clazz = getFrontendStateValidatableClass(requiredPath, identifier);
        // Malformed fragment JSON surfaces as IOException from this method. The result is null
        // only if the validatable's own validate() returns null.
        Validatable validatable = DefaultValidatableDeserializer.deserialize(frontendStateFragment, clazz);
        return validatable.validate();
    }

    /**
     * Update and write a configuration. The given configuration was loaded before, validated and maybe changed by the user.
     * The configuration given as parameter in config object should be returned if updating succeeded.
     *
     * @param config           The configuration to save.
     * @param validationResult The validation result as returned by the validate method.
     * @param requiredPath     The required path, i.e. the queried module.
     * @param userProfile      The user profile of the user that updates the configuration.
     *
     * @return The new configuration as saved, which should be configuration argument passed above
     * @throws ConfigurationSaveFailedException if saving the configuration fails
     */
    public C update(C config, ValidationResult validationResult, String requiredPath, UserProfile userProfile) throws ConfigurationSaveFailedException;

    /**
     * Get the plugin's configuration. This method is always called (and the configuration instance modified / peristed
     * before any of the getFrontend DTOs is generated.
     *
     * @param request The incoming HTTP request.
     * @param userProfile The user profile passed for the request
     * @param requiredPath The required path, i.e. the queried module.
     *
     * @return The plugin configuration.
     */
    public C getConfiguration(HttpServletRequest request, UserProfile userProfile, String requiredPath) throws ConfigurationLoadFailedException;

    /**
     * Return the analytics consent level to get the need for PII withheld.
     *
     * @return The consent Level to use.
     */
    public default int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException {
        // Plugins that do not override this are treated as opted out.
        return ANALYTICS_CONSENT_LEVEL_OPT_OUT;
    }

    /**
     * Returns the analytics data to be sent to backend. Note: This call should only contain the minimum data
     * required that allows the analytics backend to generate all required diagnostics.
     * Get version info not as part of this payload, but from the backend.
     *
     * @param effectiveConsentLevel The consent level the servlet will use.
     * @return The data to contribute to analytics.
     */
    public default Map<String, Object> getAnalyticsData(int effectiveConsentLevel) throws ConfigurationLoadFailedException {
        // The default returns null, not an empty map, so callers must treat null as no plugin
        // data.
        return null;
    }

    /**
     * Adds InstanceId(s) to support information.
     *
     * @param request The incoming HTTP request.
     * @param userProfile The user profile passed for the request
     * @param requiredPath The required path, i.e. the queried module.
     * @param supportInformation The supportInformtion from Reconfigure
     * @param instanceIdPropertyNames All property names of java fields of type InstanceId
     * @return The support info.
     */
    public default Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String requiredPath, Map<String, Object> supportInformation, List<String> instanceIdPropertyNames) throws ConfigurationLoadFailedException {
        // Same null convention: by default the given supportInformation is neither extended nor
        // returned.
        return null;
    }

    /**
     * If configuration is passed as DTO to the frontend, it also should be posted to the backend with Class<C>. For
     * backends where the backend config class contains everything passed to the frontend, the default implementation
     * works well.
     * This allows plugin updates without changing a frontend, if the new versions just have more persisted backend
     * configuration options.
     *
     * @return The backend c class.
     */
    default public Class<? extends C> getConfigurationClass(String requiredPath) {
        // Reads the type argument of ConfigurationService directly implemented by the concrete
        // class. For example, FooService implements ConfigurationService<FooConfig> yields
        // FooConfig.class. Plain interfaces the class lists besides it are skipped. If the class
        // implements ConfigurationService only through a superclass, this throws
        // IllegalStateException.
        Type type = Stream.of(getClass().getGenericInterfaces())
                .filter(ParameterizedType.class::isInstance)
                .map(ParameterizedType.class::cast)
                .filter(parametrizedType -> ConfigurationService.class == parametrizedType.getRawType())
                .map(parametrizedInterfaceType -> parametrizedInterfaceType.getActualTypeArguments()[0])
                .findFirst()
                .orElseThrow(IllegalStateException::new);
        // noinspection unchecked
        return (Class<? extends C>)type;
    }

    /**
     * Get the class that can be used to validate the passed frontend state fragment referenced by the given identifier.
     *
     * @param requiredPath    The required ui path, i.e. the queried module.
     * @param fragmentId The identifier that uniquely identifies the fragment for the given UI path.
     * @return Then class that can be used to validate the fragment.
     */
    default public Class<? extends Validatable> getFrontendStateValidatableClass(String requiredPath, String fragmentId) {
        throw new UnsupportedOperationException("getFrontendStateValidatableClass not implemented");
    }

    /**
     * Load the JSON-based frontend definition describing the frontend configuration screen.
     * The default implementation tries to load a file with name frontend-definition-[requiredPath].json
     * via the StringLoader.
     *
     * @param requiredPath The required path, i.e. the queried module.
     *
     * @return The frontend definition that will be directly be passed to the frontend.
     */
    default public Optional<String> getFrontendDefinition(String requiredPath) {
        // Example: requiredPath "admin" gives frontend-definition-admin.json. A null path gives
        // frontend-definition-null.json.
        String frontendDefinitionLocation = "frontend-definition-" + requiredPath + ".json";
        StringLoader stringLoader = StringLoader.create();
        // Any load failure, including a missing file, is logged and returned as an empty Optional
        // rather than thrown.
        try {
            String frontendDefinition = FrontendDefinitionLoader.loadFrontendDefinition(frontendDefinitionLocation, stringLoader, getDynamicFragmentProvider());
            return Optional.of(frontendDefinition);
        } catch (Exception e) {
            LoggerFactory.getLogger(ConfigurationService.class).error("Failed to load frontend-definition from {}", frontendDefinitionLocation, e);
            return Optional.empty();
        }
    }

    /**
     * By default no fragment exists for any path or identifier.
     */
    default Optional<String> getFrontendDefinitionFragment(String requiredPath, String identifier) {
        return Optional.empty();
    }

    /**
     * Returns the frontend definition provider for dynamic frontend definition content (fragments and frontend definition
     * reference elements replacing whole fragments).
     */
    default DynamicFragmentProvider getDynamicFragmentProvider() {
        // A new provider that adds no dynamic content is created on every call.
        return new DynamicFragmentProvider.NullDynamicFragmentProvider();
    }

    /**
     * Allows modifying the meta tags template variables before rendering the metatags HTML snippet in get-plugin-state.
     *
     * @param userProfile  The user profile passed for the request, may be null if anonymous login!
     * @param requiredPath The required path, i.e. the queried module, may be null for the UI overview
     * @param metaTags     The mutable map of meta tags template variables.
     */
    default public void modifyMetaTags(UserProfile userProfile, String requiredPath, Map<String, String> metaTags) {
    }

    // ******************************************
    // House-keeping below
    // ******************************************

    static class DefaultValidatableDeserializer {

        /**
         * Holder for static use only; it is never instantiated.
         */
        private DefaultValidatableDeserializer() {
        }

        /**
         * One mapper from Utils is shared by all fragment deserializations.
         */
        private static final ObjectMapper objectMapper = Utils.getObjectMapper();

        private static Validatable deserialize(String frontendStateFragment, Class<? extends Validatable> clazz) throws IOException {
            return objectMapper.readValue(frontendStateFragment, clazz);
        }
    }
}
