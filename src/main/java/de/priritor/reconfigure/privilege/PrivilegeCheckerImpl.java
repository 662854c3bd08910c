/*
 * Enforces request access rules by resolving the remote user through the user manager and testing
 * it against a privilege predicate, throwing when no user is logged in or the test fails.
 * Privileges come from a factory that builds PrivilegeImpl objects, each pairing a Role with
 * optional group names or user keys. Their test switches on the role and delegates to the user
 * manager or to the injected ApplicationPermissionChecker. The admin, sysadmin and user checks
 * pass the matching factory privilege to checkPrivileges, while requireWebSudo reads no user and
 * is independent of them.
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("privilegeChecker")
@ExportAsService
public class PrivilegeCheckerImpl implements PrivilegeChecker {
    private static final Logger logger = LoggerFactory.getLogger(PrivilegeCheckerImpl.class);

    /**
     * Roles a PrivilegeImpl can test; only GROUP_MEMBER and HAS_USER_KEY read an argument list.
     */
    public enum Role {
        SYSADMIN,
        ADMIN,
        USER,
        GROUP_MEMBER,
        HAS_USER_KEY,
        ANONYMOUS
    }

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final ApplicationPermissionChecker applicationPermissionChecker;

    @Inject
    public PrivilegeCheckerImpl(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager, ApplicationPermissionChecker applicationPermissionChecker) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.applicationPermissionChecker = applicationPermissionChecker;
    }

    /**
     * Returns the remote user only after the predicate accepts it. A missing user throws noUserid
     * before the predicate runs, so even an isAnonymous privilege never sees null here. The
     * predicate's toString goes into the debug log, which for PrivilegeImpl shows role and args.
     */
    @Override
    public UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException {
        logger.debug("Checking request for privilege {}", privilege);
        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null) {
            throw InsufficientUserPrivilegeException.noUserid();
        }

        if (!privilege.test(userProfile)) {
            logger.debug("User {} has insufficient privilege for this request, required privilege is {}", userProfile.getUsername(), privilege);
            throw InsufficientUserPrivilegeException.insufficientPrivilege(userProfile.getUsername());
        }

        return userProfile;
    }

    /**
     * Acts only when webSudoRequired is true and the session cannot yet execute the request, and
     * then always throws. With a response it first lets the web sudo manager enforce protection on
     * it (a redirect, per the log); a null response, as for REST calls, gets only the exception.
     */
    @Override
    public void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException {
        if (webSudoRequired && !webSudoManager.canExecuteRequest(request)) {
            if (response != null) {
                logger.debug("Websudo required and session was not found. Sending redirect to Websudo permission screen");
                webSudoManager.enforceWebSudoProtection(request, response);
            } else {
                logger.debug("Websudo required and session was not found. Sending error as REST response");
            }
            throw new WebSudoRequiredException();
        } else if (logger.isDebugEnabled()) {
            if (webSudoRequired) {
                logger.debug("Websudo required and session is already elevated.");
            } else {
                logger.debug("Websudo not required for this resource");
            }
        }
    }

    @Override
    public void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isAdmin());
    }

    @Override
    public void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isSysadmin());
    }

    @Override
    public void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isUser());
    }

    /**
     * Builds a new factory, and so four new PrivilegeImpl objects, on every call; they still
     * compare equal across factories because equality uses only role and args.
     */
    @Override
    public PrivilegeFactory getPrivilegeFactory() {
        return new PrivilegeFactoryImpl(userManager, applicationPermissionChecker);
    }


    /**
     * Shares one instance of each argument-free privilege, while group and user-key privileges are
     * built per call because each carries its own list.
     */
    public static class PrivilegeFactoryImpl implements PrivilegeFactory {

        private final Privilege isSysadmin;
        private final Privilege isAdmin;
        private final Privilege isUser;
        private final Privilege isAnonymous;

        private final UserManager userManager;
        private final ApplicationPermissionChecker applicationPermissionChecker;

        PrivilegeFactoryImpl(UserManager userManager, ApplicationPermissionChecker applicationPermissionChecker) {
            this.isSysadmin = new PrivilegeImpl(Role.SYSADMIN, userManager, applicationPermissionChecker);
            this.isAdmin = new PrivilegeImpl(Role.ADMIN, userManager, applicationPermissionChecker);
            this.isUser = new PrivilegeImpl(Role.USER, userManager, applicationPermissionChecker);
            this.isAnonymous = new PrivilegeImpl(Role.ANONYMOUS, userManager, applicationPermissionChecker);

            this.userManager = userManager;
            this.applicationPermissionChecker = applicationPermissionChecker;
        }

        /**
         * Rejects every profile, null included; each call returns a new lambda, so two deny
         * results are not equal.
         */
        @Override
        public Privilege deny() {
            return up -> false;
        }

        @Override
        public Privilege isSysadmin() {
            return isSysadmin;
        }

        @Override
        public Privilege isAdmin() {
            return isAdmin;
        }

        @Override
        public Privilege isUser() {
            return isUser;
        }

        /**
         * The list is kept by reference and read at each test, so later changes to it change the
         * outcome. An empty list never matches, since anyMatch over no elements is false.
         */
        @Override
        public Privilege isInGroup(List<String> groups) {
            return new PrivilegeImpl(Role.GROUP_MEMBER, groups, userManager, applicationPermissionChecker);
        }

        /**
         * Compares the user key's string form with equals, so matching is exact and
         * case-sensitive.
         */
        @Override
        public Privilege hasUserKey(List<String> userKeys) {
            return new PrivilegeImpl(Role.HAS_USER_KEY, userKeys, userManager, applicationPermissionChecker);
        }

        @Override
        public Privilege isAnonymous() {
            return isAnonymous;
        }
    }

    /**
     * Implements privilege checks for several user roles
     * <p>
     * SYSADMIN: the user must have the sysadmin role
     * ADMIN: the user must have the admin role
     * USER: any user who is allowed to use the application will pass
     * GROUP_MEMBER: the user must be in one of the given groups
     * HAS_USER_KEY: the user's key must be one of the given keys
     * ANONYMOUS: no user at all, or a user who is allowed to use the application, will pass
     */
    public static class PrivilegeImpl implements Privilege {
        @Nonnull
        private final Role role;

        /**
         * Null for roles built through the three-argument constructor.
         */
        @Nullable
        private final List<String> args;

        @Nonnull
        private final UserManager userManager;

        @Nonnull
        private final ApplicationPermissionChecker applicationPermissionChecker;

        PrivilegeImpl(@Nonnull Role role, @Nonnull UserManager userManager, @Nonnull ApplicationPermissionChecker applicationPermissionChecker) {
            this(role, null, userManager, applicationPermissionChecker);
        }

        PrivilegeImpl(@Nonnull Role role, @Nullable List<String> args, @Nonnull UserManager userManager, @Nonnull ApplicationPermissionChecker applicationPermissionChecker) {
            this.role = role;
            this.args = args;
            this.userManager = userManager;
            this.applicationPermissionChecker = applicationPermissionChecker;
        }

        /**
         * A null user passes only the ANONYMOUS role. For a non-null user, ANONYMOUS behaves like
         * USER and asks the application permission checker, so a logged-in user the checker
         * rejects fails isAnonymous too.
         */
        @Override
        public boolean test(@Nullable UserProfile user) {
            if (user == null) {
                return role == Role.ANONYMOUS;
            }

            switch (role) {
                case SYSADMIN:
                    return userManager.isSystemAdmin(user.getUserKey());

                case ADMIN:
                    return userManager.isAdmin(user.getUserKey());

                case ANONYMOUS:
                case USER:
                    return applicationPermissionChecker.canUseApplication(user);

                case GROUP_MEMBER:
                    // A GROUP_MEMBER privilege without args fails here, at test time, not when it
                    // is built.
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if GROUP_MEMBER role is being used");
                    }

                    // Example: args [a, b] passes a user in a or in b; the user manager is asked
                    // per group only until the first match.
                    return args.stream().anyMatch(s -> userManager.isUserInGroup(user.getUserKey(), s));

                case HAS_USER_KEY:
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if HAS_USER_KEY role is being used");
                    }

                    // Example: a user whose key string is k1 passes for args [k1, k2]; K1 would
                    // not.
                    return args.contains(user.getUserKey().getStringValue());
            }

            // Every Role constant returns or throws inside the switch, so this line only gives the
            // method a return path after the switch statement, which Java requires.
            throw new IllegalArgumentException("Role was of an unknown value");
        }

        @Override
        public String toString() {
            return "Privilege{" +
                    "role=" + role +
                    ", args=" + args +
                    '}';
        }

        /**
         * Equality and hashing ignore the user manager and permission checker, so only role and
         * args decide.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrivilegeImpl privilege = (PrivilegeImpl) o;
            return role == privilege.role && Objects.equals(args, privilege.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(role, args);
        }
    }
}
