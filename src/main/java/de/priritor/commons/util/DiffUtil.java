package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonpatch.diff.JsonDiff;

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
     * (a move also one at the path it moved from), with the values found there before and after,
     * or null where there is none.
     */
    public static List<Change> diff(JsonNode before, JsonNode after) {
        List<Change> changes = new ArrayList<>();
        for (JsonNode operation : JsonDiff.asJson(before, after)) {
            if ("move".equals(operation.path("op").asText())) {
                changes.add(change(operation.path("from").asText(), before, after));
            }
            changes.add(change(operation.path("path").asText(), before, after));
        }
        return changes;
    }

    private static Change change(String path, JsonNode before, JsonNode after) {
        JsonPointer pointer = JsonPointer.compile(path);
        return new Change(path, valueOf(before.at(pointer)), valueOf(after.at(pointer)));
    }

    private static String valueOf(JsonNode node) {
        if (node.isMissingNode()) {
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
