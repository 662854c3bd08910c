/*
 * Two factories build each result: success pairs a user with NONE, and error pairs a failure type
 * with no user, so an error result's resulting user is always empty.
 */
package de.priritor.atlasuser.api.user;

import java.util.Optional;

/**
 * The outcome of a user lookup: the user, or why there is none.
 */
public final class AtlasUserResult {

    /**
     * AtlasUserAdapter gives NOT_FOUND when no profile matches, NOT_UNIQUE when more than one
     * does, and SEARCH_FAILED when the user manager throws.
     */
    public enum ErrorType {
        NONE,
        NOT_FOUND,
        NOT_UNIQUE,
        SEARCH_FAILED
    }

    private final ErrorType errorType;
    private final AtlasUser user;

    private AtlasUserResult(ErrorType errorType, AtlasUser user) {
        this.errorType = errorType;
        this.user = user;
    }

    public static AtlasUserResult success(AtlasUser user) {
        return new AtlasUserResult(ErrorType.NONE, user);
    }

    public static AtlasUserResult error(ErrorType errorType) {
        return new AtlasUserResult(errorType, null);
    }

    public boolean isSuccess() {
        return errorType == ErrorType.NONE;
    }

    /**
     * {@link ErrorType#NONE} on success, never null.
     */
    public ErrorType getErrorType() {
        return errorType;
    }

    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(user);
    }
}
