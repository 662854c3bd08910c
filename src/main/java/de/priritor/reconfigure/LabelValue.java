/*
 * Generic label and value pair used as a selectable option, optionally marked exclusive and given
 * a sort order. The shorter constructors default exclusive to false and order to
 * Integer.MAX_VALUE, so an option without an explicit order sorts after any option with a smaller
 * order.
 */
package de.priritor.reconfigure;

import jakarta.annotation.Nonnull;

import java.util.Objects;

public class LabelValue<T> implements Comparable<LabelValue<T>> {

    private final String label;

    private final T value;  // should be final - hashcode, implementations

    private final boolean exclusive;

    private final int order;

    public LabelValue(@Nonnull String label,
                      @Nonnull T value,
                      boolean exclusive,
                      int order) {

        this.label = label;
        this.value = value;
        this.exclusive = exclusive;
        this.order = order;
    }

    public LabelValue(@Nonnull String label,
                      @Nonnull T value,
                      boolean exclusive) {
        this(label, value, exclusive, Integer.MAX_VALUE);
    }

    public LabelValue(@Nonnull String label,
                      @Nonnull T value,
                      int order) {
        this(label, value, false, order);
    }

    public LabelValue(@Nonnull String label,
                      @Nonnull T value) {
        this(label, value, false, Integer.MAX_VALUE);
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public int compareTo(LabelValue<T> o) {

        if (getOrder() == o.getOrder()) {
            return getLabel().compareTo(o.getLabel());
        }
        if (getOrder() > o.getOrder()) {
            return 1;
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LabelValue<?> that = (LabelValue<?>) o;
        // All four fields take part, matching hashCode; label and value must be non-null or this
        // throws.
        return exclusive == that.exclusive && order == that.order && label.equals(that.label) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, value, exclusive, order);
    }
}
