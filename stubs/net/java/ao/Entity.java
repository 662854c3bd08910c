/* Stand-in for the host API: see the class comment. */
package net.java.ao;

/** Stand-in for the host API: an entity with an auto-increment {@code ID} primary key. */
public interface Entity extends RawEntity<Integer> {

    int getID();
}
