/*
 * Named group of LabelValue options that Jackson can construct from the groupLabel and options
 * properties. The constructor copies the list into an unmodifiable one, so later changes to the
 * caller's list do not show here, and a null options list throws.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionGroup<T> {

    private final String groupLabel;
    private final List<LabelValue<T>> options;

    @JsonCreator
    public OptionGroup(@JsonProperty("groupLabel") String groupLabel,
                       @JsonProperty("options") List<LabelValue<T>> options) {
        this.groupLabel = groupLabel;
        this.options = Collections.unmodifiableList(new ArrayList<>(options));
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public List<LabelValue<T>> getOptions() {
        return options;
    }
}
