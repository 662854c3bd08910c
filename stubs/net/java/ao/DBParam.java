/* Stand-in for the host API: see the class comment. */
package net.java.ao;

/** Stand-in for the host API: a column value of a new row. */
public class DBParam {

    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
