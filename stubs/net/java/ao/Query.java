/* Stand-in for the host API: see the class comment. */
package net.java.ao;

/**
 * Stand-in for the host API: a select of rows. The where and order texts are SQL, used as they are;
 * a limit or offset below 0 means none.
 */
public class Query {

    private String whereClause;
    private Object[] whereParams = {};
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
