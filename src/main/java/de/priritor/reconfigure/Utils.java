/*
 * Static helpers for the REST layer: a shared no-cache header, two configured Jackson mappers, a
 * size-bounded map, class-path file reading, and builders for JSON responses. toJson and the
 * response builders use the key-sorting mapper, while fixNullsInMap uses a second mapper that
 * writes null keys and values as the string NULL. Both static blocks run when the class loads, so
 * everything is configured before any method is called.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class Utils {

    public static final String CC_NO_CACHE_STRING;
    public static final CacheControl CC_NO_CACHE = new CacheControl();

    static {
        CC_NO_CACHE.setNoCache(true);
        CC_NO_CACHE.setNoStore(true);
        CC_NO_CACHE.setMustRevalidate(true);

        // Captured after the three flags are set, so the string carries all of them.
        CC_NO_CACHE_STRING = CC_NO_CACHE.toString();
    }

    private final static ObjectMapper objectMapper;
    private final static ObjectMapper nullsFixerObjectMapper;
    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        nullsFixerObjectMapper = new ObjectMapper();
        nullsFixerObjectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        nullsFixerObjectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        // Without this serializer a null map key cannot be written; here it becomes the field name
        // NULL.
        nullsFixerObjectMapper.getSerializerProvider().setNullKeySerializer(new JsonSerializer<Object>() {
            @Override
            public void serialize(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeFieldName("NULL");
            }
        });
        nullsFixerObjectMapper.getSerializerProvider().setNullValueSerializer(new JsonSerializer<Object>() {
            @Override
            public void serialize(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeString("NULL");
            }
        });
    }

    private Utils() {}

    /**
     * Returns the shared instance, so configuration changes made by a caller also affect toJson.
     */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public static class FixedSizeCache<K,V> extends LinkedHashMap<K, V> {

        private final int maxSize;

        public FixedSizeCache(int size) {
            // Insertion-ordered map: after each put, the oldest inserted entry is dropped if the
            // size exceeds maxSize, so with size 3 putting a fourth key removes the first. A
            // capacity of size + 2 at load factor 1.0 keeps the map from resizing before eviction.
            super(size + 2, 1.0f);
            this.maxSize = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return this.size() > maxSize;
        }
    }

    public static class FileNotFoundInClasspathException extends RuntimeException {
        public FileNotFoundInClasspathException(String identifier) {
            super("Could not find " + identifier + " in classpath");
        }
    }

    public static class ReadingFileFromClasspathFailedException extends RuntimeException {
        public ReadingFileFromClasspathFailedException(Throwable cause) {
            super(cause);
        }
    }

    public static String readFromClasspath(String filepath) {
        // A path without a leading slash is resolved relative to this class's package. A missing
        // resource yields a null stream, and then no scanner is created.
        try (   InputStream in = Utils.class.getResourceAsStream(filepath);
                Scanner scanner = in == null ? null : new Scanner(in) ) {

            if (scanner == null) {
                throw new FileNotFoundInClasspathException(filepath);
            }

            // The \A delimiter matches only at the start of the input, so the first token is the
            // whole content; an empty file gives an empty string.
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";

        } catch (FileNotFoundInClasspathException e) {
            // Rethrown unchanged so the not-found case is not wrapped by the generic handler
            // below.
            throw e;
        } catch (Exception e) {
            throw new ReadingFileFromClasspathFailedException(e);
        }
    }

    @Nonnull
    public static String toJson(Object object) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (Exception e) {
            // Never throws; a serialisation error comes back as a JSON message instead, its text
            // escaped as a JSON string.
            return "{\"message\": \"" + new String(JsonStringEncoder.getInstance()
                    .quoteAsString(e.getClass().getCanonicalName() + ": " + e.getMessage())) + "\"}";
        }
    }

    public static Response toOkResponse(Object entity) {
        return Response.ok()
                .cacheControl(CC_NO_CACHE)
                .entity(Utils.toJson(entity))
                .build();
    }

    public static Response toSimpleStatusResponse(Response.Status status) {
        // The body is a one-entry JSON object whose message is the status's toString text.
        return Response.status(status)
                .entity(Utils.toJson(Collections.singletonMap("message", status.toString())))
                .cacheControl(CC_NO_CACHE)
                .build();
    }

    public static void flattenAndIntegrateWithPrefix(Map<String, Object> output, String prefix, Map<String, Object> input) {
        for (Map.Entry<String, Object> stringObjectEntry : input.entrySet()) {
            Object value = stringObjectEntry.getValue();
            if (value == null) { value = "NULL"; }
            // Example: prefix db and key url give db_url; a null value becomes the string NULL,
            // and an existing key in output is overwritten.
            output.put(prefix + "_" + stringObjectEntry.getKey(), value);
        }
    }

    public static Map<String, Object> fixNullsInMap(Map<String, Object> input) throws IOException {
        // Round-trips the map through JSON with the null-fixing mapper, so null keys and values at
        // any depth come back as NULL; for example {a: null} returns {a: "NULL"}.
        return nullsFixerObjectMapper.readValue(nullsFixerObjectMapper.writeValueAsString(input), Map.class);
    }
}
