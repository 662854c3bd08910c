/*
 * Writes audit events through the product's AuditService. Token events get a type built from the
 * caller's category and action, an optional validity attribute and, when the owner's profile is
 * found, the owner as affected user. Configuration updates are diffed as JSON, filtered and masked
 * through AuditLogUtil, and logged as one event listing the changed values, or skipped if nothing
 * remains.
 */
package de.priritor.apitokenauth.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.DiffUtil;
import de.priritor.commons.util.JSONUtil;

import jakarta.annotation.Nonnull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApiAuditLogService implements AuditLogService {

  public static final String AUDIT_TYPE_CATEGORY_TOKEN_MANAGEMENT = "Token Management";
  public static final String AUDIT_TYPE_CATEGORY_TOKEN_AUTH = "Token Authentication";

  private static final Logger logger = LoggerFactory.getLogger(NewApiAuditLogService.class);
  private final AuditService auditService;
  private final UserManager userManager;
  /**
   * Regexes matched against whole diff paths; changes at these paths are left out of the audit
   * entry, e.g. /idpConfigurations/3/lastMetadataReload.
   */
  private final Collection<String> pathsToIgnore =
          Arrays.asList(
                  "\\/multiMetadataStatus\\/lastUpdated",
                  "\\/multiMetadataStatus\\/lastUpdatedUTC",
                  "\\/idpConfigurations\\/[0-9]+\\/lastMetadataReload",
                  "\\/multiMetadataStatus");
  /**
   * Diff changes at /privateKeyPEM keep their path but both values become REDACTED; redacted()
   * also uses this list for the warning log.
   */
  private final Collection<String> pathsToRedact = Collections.singletonList("\\/privateKeyPEM");

  public NewApiAuditLogService(AuditService auditService, UserManager userManager) {
    this.auditService = auditService;
    this.userManager = userManager;
  }

  @SuppressWarnings("unused")
  @Override
  public void storeAuditRecord(
          @Nonnull String tokenCreatedOrUsedByUserName,
          @Nonnull String tokenForUserKey,
          @Nonnull String remoteAddress,
          long tokenValidUntil,
          @Nonnull String auditTypeCategory,
          @Nonnull String auditTypeAction,
          @Nonnull Collection<AuditAttribute> extraAttributes) {

    UserProfile tokenForUserProfile = null;
    // The value "n/a" marks a token event with no owner, so no profile is looked up and the event
    // gets no affected user.
    if (!tokenForUserKey.equals("n/a")) {
      tokenForUserProfile = userManager.getUserProfile(new UserKey(tokenForUserKey));
    }

    // Example: -1 adds nothing, 0 gives "Forever", and a positive millisecond timestamp is
    // formatted as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
    if (tokenValidUntil > -1) {
      // negative values add no validity attribute; 0 is shown as "Forever"

      String tokenValidUntilString = "Forever";
      if (tokenValidUntil > 0) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tokenValidUntilString = dateFormatter.format(new Date(tokenValidUntil));
      }

      // Adds to the caller's collection, so it must accept add; the attribute then appears in
      // whichever event is built below.
      extraAttributes.add(
              AuditAttribute.fromI18nKeys("Token Valid Until", tokenValidUntilString).build());
    }

    // Also reached when the user manager returns no profile for a real key, in which case the
    // event carries the attributes but no affected user.
    if (tokenForUserProfile == null) {
      // Audit Event without relation to a user

      AuditType auditType =
              AuditType.fromI18nKeys(
                      CoverageArea.ECOSYSTEM,
                      CoverageLevel.BASE,
                      auditTypeCategory,
                      auditTypeAction)
                      .build();

      AuditEvent auditEvent =
              AuditEvent.builder(auditType).extraAttributes(extraAttributes).build();
      auditService.audit(auditEvent);
      return;
    }

    String tokenOwnerUserName = tokenForUserProfile.getUsername();

    AuditType auditType =
            AuditType.fromI18nKeys(
                    CoverageArea.ECOSYSTEM, CoverageLevel.BASE, auditTypeCategory, auditTypeAction)
                    .build();

    // The owner is named by username with type USER and identified by the token's user key.
    AuditEvent auditEvent =
            AuditEvent.builder(auditType)
                    .affectedObject(
                            AuditResource.builder(tokenOwnerUserName, "USER").id(tokenForUserKey).build())
                    .extraAttributes(extraAttributes)
                    .build();
    auditService.audit(auditEvent);
  }

  @SuppressWarnings("unused")
  @Override
  public void logConfigurationUpdate(
          @Nonnull String auditRecordSummary,
          @Nonnull JsonNode beforeConfigJsonNode,
          @Nonnull JsonNode afterConfigJsonNode) {
    List<DiffUtil.Change> changes;
    try {
      changes = DiffUtil.diff(beforeConfigJsonNode, afterConfigJsonNode);
    } catch (Exception e) {
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to calculate diff", e);
        // The logged copies mask top-level fields at redacted paths; the input nodes stay
        // unchanged because redacted() works on a deep copy.
        logger.warn("Old: {}", JSONUtil.asJson(redacted(beforeConfigJsonNode)));
        logger.warn("New: {}", JSONUtil.asJson(redacted(afterConfigJsonNode)));
      }
      // On failure one change with an empty path carries the error message; no ignore or redact
      // pattern matches an empty path, so it reaches the audit log as is.
      changes =
              Collections.singletonList(
                      new DiffUtil.Change("", "Calculating diff failed: " + e.getMessage(), null));
    }

    List<ChangedValue> changedValues =
            AuditLogUtil.toChangedValues(changes, pathsToIgnore, pathsToRedact);
    // An empty list, e.g. when only ignored paths changed, writes no event at all.
    if (changedValues.isEmpty()) {
      logger.debug("No configuration change detected");
      return;
    }

    AuditType auditType =
            AuditType.fromI18nKeys(
                    CoverageArea.ECOSYSTEM,
                    CoverageLevel.BASE,
                    "API Token Authentication",
                    "Configuration changed")
                    .build();

    AuditResource affectedObject =
            AuditResource.builder("Configuration", "Configuration").build();

    AuditEvent event =
            AuditEvent.builder(auditType)
                    .affectedObject(affectedObject)
                    .changedValues(changedValues)
                    .build();
    auditService.audit(event);
  }

  /** A copy of the configuration with the values of the top-level fields at redacted paths masked. */
  private JsonNode redacted(JsonNode configJsonNode) {
    // Only fields directly under the root are checked, as "/" + name; nested keys such as
    // /a/privateKeyPEM keep their values.
    JsonNode copy = configJsonNode.deepCopy();
    if (copy.isObject()) {
      List<String> fieldNames = new ArrayList<>();
      // Names are collected first so the node is not modified while its field iterator is in use.
      copy.fieldNames().forEachRemaining(fieldNames::add);
      fieldNames.stream()
              .filter(name -> pathsToRedact.stream().anyMatch(p -> ("/" + name).matches(p)))
              .forEach(name -> ((ObjectNode) copy).put(name, AuditLogUtil.REDACTED));
    }
    return copy;
  }
}
