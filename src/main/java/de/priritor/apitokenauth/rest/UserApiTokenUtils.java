/*
 * Resolves an e-mail address to a user key through the user adapter, throwing
 * NoUserWithEmailFoundException at each stage that fails. The address is first checked for format,
 * then looked up, then the result is tested in turn for ambiguity, success, presence, activity and
 * a stored key. The format check is a public static helper that can be used on its own.
 */
package de.priritor.apitokenauth.rest;

import de.priritor.apitokenauth.exceptions.NoUserWithEmailFoundException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.Optional;

@Named
public class UserApiTokenUtils {
    private final AtlasUserAdapter atlasUserAdapter;

    private static final String GENERIC_ERROR = "Could not retrieve a userkey for email '";
    /**
     * Both messages leave the quote open; callers append the address and the closing quote.
     */
    private static final String NOT_UNIQUE_ERROR = "Can't return a userkey since there is " +
            "more than one active user with the email '";

    @Inject
    public UserApiTokenUtils(AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
    }

    String getUserKeyByEmail(String email) throws NoUserWithEmailFoundException {
        if (!isValidEmail(email)) {
            throw new NoUserWithEmailFoundException("'" + email + "' is not a valid e-mail address");
        }

        AtlasUserResult userResult = atlasUserAdapter.
                readFirstUniqueUser(AtlasUserReference.create(AtlasUser.ATTR_EMAIL, email, -1L));

        AtlasUserResult.ErrorType errorType = userResult.getErrorType();

        // Tested before isSuccess so an ambiguous address gets its own message instead of the
        // generic one.
        if (errorType.equals(AtlasUserResult.ErrorType.NOT_UNIQUE)) {
            throw new NoUserWithEmailFoundException(NOT_UNIQUE_ERROR + email + "'");
        }

        if (!userResult.isSuccess()) {
            throw new NoUserWithEmailFoundException(GENERIC_ERROR + email + "', error was: " + errorType);
        }

        Optional<AtlasUser> optionalUser = userResult.getResultingUser();
        // A successful search can still return no user, which is reported separately.
        if (!optionalUser.isPresent()) {
            throw new NoUserWithEmailFoundException(GENERIC_ERROR + email +
                    "' although search was successful.");
        }
        AtlasUser atlasUser = optionalUser.get();
        // Inactive users are rejected even when they are the only match.
        if (!atlasUser.isActive()) {
            throw new NoUserWithEmailFoundException(GENERIC_ERROR + email +
                    "', no active user found.");
        }

        // The key attribute is cast to String; a user without one yields "Unknown error".
        return (String) optionalUser.get().get(AtlasUser.ATTR_USER_KEY).orElseThrow(
                () -> new NoUserWithEmailFoundException("Unknown error"));
    }

    /**
     * Checks if the given email address is in the right format.
     *
     * @param email the String to be tested
     * @return true if the given address is valid and its domain part contains an inner dot
     */
    public static boolean isValidEmail(String email) {
        // Null and blank input are rejected before parsing, so the parser never sees them.
        if (email == null || email.trim().isEmpty()) {
            return false;
        }

        try {
            // Parsing or validation failures throw AddressException, turned into false below.
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();

            String trimmedEmail = email.trim();
            int atIndex = trimmedEmail.lastIndexOf('@');

            // Rejects an '@' at the start or end of the address, which would leave an empty local
            // or domain part.
            if (atIndex <= 0 || atIndex == trimmedEmail.length() - 1) {
                return false;
            }

            String domainPart = trimmedEmail.substring(atIndex + 1);

            return domainPart.contains(".") && !domainPart.startsWith(".") && !domainPart.endsWith(".");

        } catch (AddressException ex) {
            return false;
        }
    }
}
