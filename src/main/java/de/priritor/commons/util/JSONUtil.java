package de.priritor.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON helpers over one shared Jackson mapper.
 */
public final class JSONUtil {

    private static final Logger logger = LoggerFactory.getLogger(JSONUtil.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private JSONUtil() {
    }

    /**
     * Reads a JSON object into a map. Text that cannot be read, or null, gives an empty map.
     */
    public static <K, V> Map<K, V> deserializeMap(String json, Class<K> keyClass, Class<V> valueClass) {
        if (json == null) {
            return Collections.emptyMap();
        }
        try {
            Map<K, V> map = objectMapper.readValue(json, TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass));
            return map == null ? Collections.emptyMap() : map;
        } catch (Exception e) {
            logger.debug("Could not read JSON as map", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Writes the object as JSON. If that fails, its toString() is returned instead.
     */
    public static String asJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (Exception e) {
            logger.debug("Could not write object as JSON", e);
            return String.valueOf(object);
        }
    }
}
