package de.priritor.commons.util.boundedregex;

/**
 * Thrown when a regular expression match takes longer than allowed.
 */
public class TimeoutExceededException extends RuntimeException {

    public TimeoutExceededException(String message) {
        super(message);
    }
}
