/*
 * Contract for access checks on servlet requests. PrivilegeFactory builds Privilege predicates
 * over a user profile, and because Privilege is a Predicate these can be combined with and, or and
 * negate before being passed to checkPrivileges. checkPrivileges returns the profile or throws
 * InsufficientUserPrivilegeException, and requireWebSudo signals through WebSudoRequiredException;
 * the two mappers in this package turn these into 403 and 401 responses.
 */
package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public interface PrivilegeChecker {

    enum AccessMode {
        READ,
        WRITE,  // do not call if plugin is in read only mode
        WRITE_IN_READ_ONLY_MODE,
        VALIDATE,
        READ_PRIVILEGED,  // reads configuration values that should only be readable for sysadmins
        READ_ANALYTICS;
    }

    interface PrivilegeFactory {

        Privilege deny();

        Privilege isSysadmin();

        Privilege isAdmin();

        Privilege isUser();

        Privilege isInGroup(List<String> groups);

        /**
         * The single-name overloads wrap their argument in a one-element list and delegate to the
         * list form.
         */
        default Privilege isInGroup(String group) {
            return this.isInGroup(Collections.singletonList(group));
        }

        Privilege hasUserKey(List<String> userKeys);

        default Privilege hasUserKey(String userKey) {
            return this.hasUserKey(Collections.singletonList(userKey));
        }

        Privilege isAnonymous();
    }

    interface Privilege extends Predicate<UserProfile> {
    }

    UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> predicate) throws InsufficientUserPrivilegeException;

    void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException;

    PrivilegeFactory getPrivilegeFactory();

    void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException;
}
