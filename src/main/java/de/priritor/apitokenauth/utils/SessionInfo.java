package de.priritor.apitokenauth.utils;

/**
 * The session cookie's name and value, as the session endpoint answers them.
 */
public class SessionInfo {

    private final String name;
    private final String value;

    public SessionInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
