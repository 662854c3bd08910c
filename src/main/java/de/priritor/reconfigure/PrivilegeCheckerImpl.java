/*
 * Authorizes servlet requests against the SAL user model. checkPrivileges resolves the remote user
 * from the request and tests it with a Privilege predicate, throwing if no user is logged in or
 * the test fails. checkAdmin, checkSysAdmin and checkUser are shortcuts that use predicates from a
 * PrivilegeFactoryImpl. PrivilegeImpl turns a Role plus an optional argument list into such a
 * predicate and asks the UserManager about admin, system-admin and group status. requireWebSudo
 * separately demands an elevated websudo session.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("privilegeChecker")
@ExportAsService
public class PrivilegeCheckerImpl implements PrivilegeChecker {

  private static final Logger logger = LoggerFactory.getLogger(PrivilegeCheckerImpl.class);

  /**
   * GROUP_MEMBER and HAS_USER_KEY need an argument list when tested; the other roles ignore it.
   */
  public enum Role {
    SYSADMIN, ADMIN, USER, GROUP_MEMBER, HAS_USER_KEY, ANONYMOUS
  }

  private final UserManager userManager;

  private final WebSudoManager webSudoManager;

  @Inject
  public PrivilegeCheckerImpl(@ComponentImport final UserManager userManager, @ComponentImport final WebSudoManager webSudoManager) {
    this.userManager = userManager;
    this.webSudoManager = webSudoManager;
  }

  @Override
  public UserProfile checkPrivileges(final HttpServletRequest request, final Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException {
    logger.debug("Checking request for privilege {}", privilege);

    // A null profile means nobody is authenticated, so here even a privilege that accepts
    // anonymous users is never reached.
    final UserProfile userProfile = userManager.getRemoteUser(request);
    if (userProfile == null) {
      throw InsufficientUserPrivilegeException.noUserid();
    }

    if (!privilege.test(userProfile)) {
      logger.debug("User {} has insufficient privilege for this request", userProfile.getUsername());
      throw InsufficientUserPrivilegeException.insufficientPrivilege(userProfile.getUsername());
    }

    // The profile is returned so callers can use the checked identity.
    return userProfile;
  }

  @Override
  public void requireWebSudo(final boolean webSudoRequired, final HttpServletRequest request, final HttpServletResponse response) throws WebSudoRequiredException {
    // Nothing is thrown when websudo isn't required or the session is already elevated. Otherwise
    // the exception is thrown either way: with a response, the websudo manager first applies its
    // protection so the user is sent to the websudo screen, while callers that pass null only get
    // the exception.
    if (webSudoRequired && !webSudoManager.canExecuteRequest(request)) {
      if (response != null) {
        logger.debug("Websudo required and session was not found. Sending redirect to Websudo permission screen");
        webSudoManager.enforceWebSudoProtection(request, response);
      } else {
        logger.debug("Websudo required and session was not found. Sending error as REST response");
      }

      throw new WebSudoRequiredException();
    }
    if (logger.isDebugEnabled()) {
      if (webSudoRequired) {
        logger.debug("Websudo required and session is already elevated.");
      } else {
        logger.debug("Websudo not required for this resource");
      }
    }
  }

  @Override
  public void checkAdmin(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
    checkPrivileges(request, getPrivilegeFactory().isAdmin());
  }

  @Override
  public void checkSysAdmin(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
    checkPrivileges(request, getPrivilegeFactory().isSysadmin());
  }

  @Override
  public void checkUser(final HttpServletRequest request) throws InsufficientUserPrivilegeException {
    checkPrivileges(request, getPrivilegeFactory().isUser());
  }

  @Override
  public PrivilegeFactory getPrivilegeFactory() {
    return new PrivilegeFactoryImpl(userManager);
  }



  /**
   * The four argument-free privileges are built once per factory and shared, while group and
   * user-key checks get a new PrivilegeImpl around the caller's list.
   */
  public static class PrivilegeFactoryImpl implements PrivilegeFactory {

    private final Privilege isSysadmin;
    private final Privilege isAdmin;
    private final Privilege isUser;
    private final Privilege isAnonymous;
    private final UserManager userManager;

    PrivilegeFactoryImpl(final UserManager userManager) {
      this.isSysadmin = new PrivilegeImpl(Role.SYSADMIN, userManager);
      this.isAdmin = new PrivilegeImpl(Role.ADMIN, userManager);
      this.isUser = new PrivilegeImpl(Role.USER, userManager);
      this.isAnonymous = new PrivilegeImpl(Role.ANONYMOUS, userManager);
      this.userManager = userManager;
    }


    @Override
    public Privilege deny() {
      // Rejects every input, including a null profile.
      return (user) -> false;
    }

    @Override
    public Privilege isSysadmin() {
      return this.isSysadmin;
    }

    @Override
    public Privilege isAdmin() {
      return this.isAdmin;
    }

    @Override
    public Privilege isUser() {
      return this.isUser;
    }

    @Override
    public Privilege isInGroup(List<String> groups) {
      // For example, isInGroup(List.of("a", "b")) passes a user in either group; an empty list
      // passes nobody.
      return new PrivilegeImpl(Role.GROUP_MEMBER, groups, this.userManager);
    }

    @Override
    public Privilege hasUserKey(List<String> userKeys) {
      return new PrivilegeImpl(Role.HAS_USER_KEY, userKeys, this.userManager);
    }

    @Override
    public Privilege isAnonymous() {
      return this.isAnonymous;
    }
  }



  public static class PrivilegeImpl implements Privilege {
    @Nonnull
    private final Role role;
    private final List<String> args;

    private final UserManager userManager;

    /**
     * Leaves args null, so using this constructor with GROUP_MEMBER or HAS_USER_KEY makes test
     * throw IllegalArgumentException for any non-null profile.
     */
    PrivilegeImpl(final Role role, final UserManager userManager) {
      this.role = role;
      this.args = null;
      this.userManager = userManager;
    }

    PrivilegeImpl(final Role role, List<String> args, final UserManager userManager) {
      this.role = role;
      this.args = args;
      this.userManager = userManager;
    }

    @Override
    public boolean test(UserProfile userProfile) {
      // A null profile passes only ANONYMOUS, and USER rejects it. For a non-null profile,
      // ANONYMOUS and USER both accept.
      if (userProfile == null) {
        return this.role == Role.ANONYMOUS;
      }

      switch (role) {
        case ANONYMOUS:
          return true;
        case USER:
          return true;
        case ADMIN:
          return userManager.isAdmin(userProfile.getUserKey());
        case SYSADMIN:
          return userManager.isSystemAdmin(userProfile.getUserKey());
        case GROUP_MEMBER:
          if (args == null) {
            throw new IllegalArgumentException("Args must not be null if GROUP_MEMBER role is being used");
          }
          return args.stream().anyMatch((g) -> userManager.isUserInGroup(userProfile.getUserKey(), g));
        case HAS_USER_KEY:
          if (args == null) {
            throw new IllegalArgumentException("Args must not be null if HAS_USER_KEY role is being used");
          }
          // Matching is done on the user key's string value, so the list must hold user key
          // strings, not usernames.
          return args.contains(userProfile.getUserKey().getStringValue());
        default:
          throw new IllegalArgumentException("Role was of an unknown value");
      }
    }

    @Override
    public String toString() {
      return "Privilege{" +
              "role=" + role +
              ", args=" + args +
              '}';
    }

    /**
     * Only role and args are compared; userManager is ignored, so privileges built with different
     * managers still count as equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PrivilegeImpl privilege = (PrivilegeImpl) o;
      return role == privilege.role &&
              Objects.equals(args, privilege.args);
    }

    @Override
    public int hashCode() {
      return Objects.hash(role, args);
    }
  }
}
