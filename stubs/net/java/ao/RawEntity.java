/* Stand-in for the host API: see the class comment. */
package net.java.ao;

/**
 * Stand-in for the host API: an entity, one row of its table.
 *
 * @param <T> the type of its primary key
 */
public interface RawEntity<T> {

    /** Writes the changed columns to the row. */
    void save();
}
