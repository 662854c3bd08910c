/*
 * Holds one shared, preconfigured Jackson ObjectMapper and wraps its calls so that failures come
 * back as an empty Optional plus a log entry, never an exception. The mapper understands java.time
 * types, writes dates as ISO strings rather than numbers, keeps null properties and ignores JSON
 * fields the target type lacks.
 */
package de.priritor.apitokenauth.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GlobalObjectMapper {

  private static final Logger log = LoggerFactory.getLogger(GlobalObjectMapper.class);
  /**
   * Built once at class load and shared by every call in this class.
   */
  private static final ObjectMapper OBJECT_MAPPER =
      new ObjectMapper()
          .registerModule(new JavaTimeModule())
          /*
           * Forces even null properties to be serialized.
           */
          .setSerializationInclusion(JsonInclude.Include.ALWAYS)
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

  private GlobalObjectMapper() {}

  /**
   * Callers must handle an empty Optional; the failing value is logged through its toString.
   */
  public static Optional<String> serializeToJson(Object value) {
    try {
      return Optional.of(OBJECT_MAPPER.writeValueAsString(value));
    } catch (JsonProcessingException e) {
      log.warn("Error when serializing to JSON. Value object: {}", value, e);
      return Optional.empty();
    }
  }

  public static <T> Optional<T> deserializeFromJson(String jsonString, Class<T> valueType) {
    try {
      // Changes the shared mapper's coercion defaults on every Class-based call, so an empty JSON
      // string becomes the target type's empty value; because this is global state, it also
      // applies to the JavaType overload once any Class-based call has run.
      OBJECT_MAPPER
          .coercionConfigDefaults()
          .setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsEmpty);

      return Optional.of(OBJECT_MAPPER.readValue(jsonString, valueType));
    } catch (IOException e) {
      log.error("Error when deserializing from JSON. Source JSON: {}", jsonString, e);
      return Optional.empty();
    }
  }

  /**
   * Takes a JavaType for generic targets such as a list of some element type, which a Class cannot
   * express; it does not set the empty-string coercion itself.
   */
  public static <T> Optional<T> deserializeFromJson(String jsonString, JavaType valueType) {
    try {
      return Optional.of(OBJECT_MAPPER.readValue(jsonString, valueType));
    } catch (IOException e) {
      log.error("Error when deserializing from JSON. Source JSON: {}", jsonString, e);
      return Optional.empty();
    }
  }
}
