package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Errors and warnings of a validation. Results of nested objects are kept under their field name,
 * results of list entries under their index, so the messages can be assigned to UI elements.
 * Serialised to JSON as errors, warnings, fields and items.
 */
@JsonAutoDetect
public class ValidationResult {

    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final Map<String, ValidationResult> fields = new LinkedHashMap<>();
    private final Map<Integer, ValidationResult> items = new TreeMap<>();

    /**
     * Creates an empty result.
     */
    public static ValidationResult create() {
        return new ValidationResult();
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    /**
     * Keeps the nested result itself under the field, so messages added to it later are kept too.
     * A result added before under the same field is replaced.
     */
    public void add(String field, ValidationResult validationResult) {
        fields.put(field, validationResult);
    }

    public void add(int index, ValidationResult validationResult) {
        items.put(index, validationResult);
    }

    /**
     * Adds an error to the result of the field.
     */
    public void add(String field, String error) {
        add(field, error, null);
    }

    /**
     * Adds an error and a warning to the result of the field; null leaves either one out.
     */
    public void add(String field, String error, String warning) {
        fields.computeIfAbsent(field, f -> create()).addMessages(error, warning);
    }

    /**
     * Adds an error and a warning to the result of the list index; null leaves either one out.
     */
    public void add(int index, String error, String warning) {
        items.computeIfAbsent(index, i -> create()).addMessages(error, warning);
    }

    private void addMessages(String error, String warning) {
        if (error != null) {
            addError(error);
        }
        if (warning != null) {
            addWarning(warning);
        }
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public Map<String, ValidationResult> getFields() {
        return fields;
    }

    public Map<Integer, ValidationResult> getItems() {
        return items;
    }

    /**
     * @return true if this result or any nested one holds an error.
     */
    public boolean hasErrors() {
        return !errors.isEmpty()
                || fields.values().stream().anyMatch(r -> r != null && r.hasErrors())
                || items.values().stream().anyMatch(r -> r != null && r.hasErrors());
    }
}
