/*
 * Static helpers for audit logging: one turns diff changes into audit changed values, dropping
 * changes whose path fully matches an ignore regex and masking both sides of those matching a
 * redact regex; the other decides from the host product's id and version whether the audit API is
 * available.
 */
package de.priritor.apitokenauth.auditlog;

import com.atlassian.audit.entity.ChangedValue;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.commons.util.DiffUtil;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogUtil {

  private AuditLogUtil() {
    // util class
  }

  private static final Logger logger = LoggerFactory.getLogger(AuditLogUtil.class);

  // Minimal product versions supporting the audit API
  public static final Version MINIMAL_JIRA_VERSION = Version.of("8.12.0");
  public static final Version MINIMAL_CONFLUENCE_VERSION = Version.of("7.5.0");
  public static final Version MINIMAL_BITBUCKET_VERSION = Version.of("7.2.0");
  /**
   * Written in place of both the old and new value of a redacted change, and of top-level redacted
   * fields when the service logs a failed diff.
   */
  public static final String REDACTED = "<SENSIBLE_DATA_REMOVED>";

  public static final String PLATFORM_BITBUCKET = "bitbucket";

  /** Drop ignored paths and mask sensitive information in diff. */
  public static List<ChangedValue> toChangedValues(
      @Nonnull List<DiffUtil.Change> changes,
      @Nonnull Collection<String> pathsToIgnore,
      @Nonnull Collection<String> pathsToRedact) {
    // String.matches needs the whole path to match, so a pattern for /multiMetadataStatus drops
    // only that exact path, not /multiMetadataStatus/lastUpdated.
    Stream<DiffUtil.Change> changesWithoutIgnoredPaths =
        changes.stream()
            .filter(change -> pathsToIgnore.stream().noneMatch(p -> change.getPath().matches(p)));

    Stream<DiffUtil.Change> changesWithRedactedData =
        changesWithoutIgnoredPaths.map(
            c -> {
              // Ignoring runs before redaction, so a path matching both lists is dropped rather
              // than shown masked.
              if (pathsToRedact.stream().anyMatch(p -> c.getPath().matches(p))) {
                return new DiffUtil.Change(c.getPath(), REDACTED, REDACTED);
              }
              return c;
            });

    // The change path is passed as the i18n key naming each ChangedValue.
    return changesWithRedactedData
        .map(
            c ->
                ChangedValue.fromI18nKeys(c.getPath())
                    .from(c.getFrom())
                    .to(c.getTo())
                    .build())
        .collect(Collectors.toList());
  }

  public static boolean supportsAuditLogApi(AtlasCompatApiFactory atlasCompatApiFactory) {
    String platformId = atlasCompatApiFactory.getPlatformApplicationId();
    Version version = Version.of(atlasCompatApiFactory.getPlatformApplicationVersion());
    // Only these three platform ids qualify, each from its own minimum version upward; e.g. conf
    // at 7.4.0 compares below 7.5.0 and falls through to the warning, and any other id returns
    // false.
    if ((platformId.equals("jira") && version.compareTo(MINIMAL_JIRA_VERSION) >= 0)
        || (platformId.equals("conf") && version.compareTo(MINIMAL_CONFLUENCE_VERSION) >= 0)
        || (platformId.equals(PLATFORM_BITBUCKET) && version.compareTo(MINIMAL_BITBUCKET_VERSION) >= 0)) {
      logger.debug(
          "{} {} {} should support audit logging.",
          platformId,
          atlasCompatApiFactory.getPlatformApplicationDisplayName(),
          version);
      return true;
    }

    logger.warn(
        "Audit logging is not supported in {} {} {}.",
        platformId,
        atlasCompatApiFactory.getPlatformApplicationDisplayName(),
        version);
    return false;
  }
}
