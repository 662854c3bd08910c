/*
 * Checked exception built only through its two factory methods: the first puts the user id into
 * the message, and the second covers requests that have no user id.
 */
package de.priritor.reconfigure;

public class InsufficientUserPrivilegeException extends Exception {

    private InsufficientUserPrivilegeException(String message) {
        super(message);
    }

    public static InsufficientUserPrivilegeException insufficientPrivilege(String userid) {
        return new InsufficientUserPrivilegeException(userid + " does not have sufficient privilege");
    }

    public static InsufficientUserPrivilegeException noUserid() {
        return new InsufficientUserPrivilegeException("No userid available");
    }
}
