package de.priritor.commons.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.diff.JsonDiff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Diff of two JSON trees as a list of changed paths with their old and new values.
 */
public final class DiffUtil {

    private DiffUtil() {
    }

    /**
     * Computes the JSON patch from before to after. Each operation gives one change at its path
     * (a move also one at the path it moved from), with the values there before and after that
     * operation, or null where there is none. The operations apply one after another, so the
     * values are read from the tree as the operations before left it; an added value, also one
     * appended at "/-", is the operation's own.
     */
    public static List<Change> diff(JsonNode before, JsonNode after) throws IOException, JsonPatchException {
        List<Change> changes = new ArrayList<>();
        JsonNode current = before.deepCopy();
        for (JsonNode operation : JsonDiff.asJson(before, after)) {
            String op = operation.path("op").asText();
            JsonNode moved = operation.has("from") ? current.at(operation.path("from").asText()) : null;
            if ("move".equals(op)) {
                changes.add(new Change(operation.path("from").asText(), valueOf(moved), null));
            }
            JsonNode old = "remove".equals(op) || "replace".equals(op) ? current.at(operation.path("path").asText()) : null;
            changes.add(new Change(operation.path("path").asText(), valueOf(old), valueOf(operation.has("value") ? operation.get("value") : moved)));
            current = JsonPatch.fromJson(JsonNodeFactory.instance.arrayNode().add(operation)).apply(current);
        }
        return changes;
    }

    private static String valueOf(JsonNode node) {
        if (node == null || node.isMissingNode()) {
            return null;
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }

    /**
     * One changed path (a JSON pointer, e.g. /allowedIpRanges/0) with its old and new value.
     */
    public static class Change {
        private final String path;
        private final String from;
        private final String to;

        public Change(String path, String from, String to) {
            this.path = path;
            this.from = from;
            this.to = to;
        }

        public String getPath() {
            return path;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}
