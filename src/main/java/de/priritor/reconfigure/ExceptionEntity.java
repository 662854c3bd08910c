/*
 * Wraps an exception as a JSON body with two fields, message and type, taken from the getters. The
 * exception itself is excluded from serialisation. asJson pretty-prints with one shared static
 * writer.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

@JsonAutoDetect
public class ExceptionEntity {

    private static final ObjectWriter ow = new ObjectMapper().writerWithDefaultPrettyPrinter();

    @JsonIgnore
    private final Exception e;

    public ExceptionEntity(Exception e) {
        this.e = e;
    }

    public String getMessage() {
        // May be null when the exception carries no message.
        return e.getMessage();
    }

    public String getType() {
        // getCanonicalName is null for anonymous and local classes, so type is then serialised as
        // null.
        return e.getClass().getCanonicalName();
    }

    public String asJson() {
        try {
            return ow.writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            // Fallback so that asJson never throws; the text is escaped as a JSON string.
            return "{ \"writeJsonFailed\":\""
                    + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(jpe.getMessage()))) + "\"}";
        }
    }
}
