package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

/**
 * Loads a JSON frontend definition and puts the dynamic fragments in place of the elements that
 * refer to them.
 */
public final class FrontendDefinitionLoader {

    private static final String FRAGMENT_REFERENCE = "dynamicFragment";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private FrontendDefinitionLoader() {
    }

    /**
     * @return The frontend definition as JSON text.
     * @throws IOException if the definition or a fragment can not be loaded or is no valid JSON
     */
    public static String loadFrontendDefinition(String location, StringLoader stringLoader,
                                                DynamicFragmentProvider dynamicFragmentProvider) throws IOException {
        JsonNode definition = objectMapper.readTree(stringLoader.load(location));
        return objectMapper.writeValueAsString(replaceFragments(definition, dynamicFragmentProvider));
    }

    private static JsonNode replaceFragments(JsonNode node, DynamicFragmentProvider provider) throws IOException {
        if (node.isObject() && node.size() == 1 && node.path(FRAGMENT_REFERENCE).isTextual()) {
            Optional<String> fragment = provider.getFragment(node.get(FRAGMENT_REFERENCE).asText());
            if (fragment.isPresent()) {
                return objectMapper.readTree(fragment.get());
            }
        }
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); ) {
                Map.Entry<String, JsonNode> field = fields.next();
                field.setValue(replaceFragments(field.getValue(), provider));
            }
        } else if (node.isArray()) {
            for (int i = 0; i < node.size(); i++) {
                ((ArrayNode) node).set(i, replaceFragments(node.get(i), provider));
            }
        }
        return node;
    }
}
