package de.priritor.reconfigure.frontenddefinition;

import java.util.Optional;

/**
 * Provides frontend definition fragments at runtime. A frontend definition refers to one by an
 * element {"dynamicFragment": "identifier"}, which the {@link FrontendDefinitionLoader} replaces
 * with the fragment.
 */
public interface DynamicFragmentProvider {

    /**
     * @param identifier The identifier the frontend definition refers to.
     * @return The fragment as JSON text, or empty to keep the reference element as it is.
     */
    Optional<String> getFragment(String identifier);

    /**
     * Provides no fragments, so the frontend definition stays as loaded.
     */
    class NullDynamicFragmentProvider implements DynamicFragmentProvider {
        @Override
        public Optional<String> getFragment(String identifier) {
            return Optional.empty();
        }
    }
}
