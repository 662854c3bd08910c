/*
 * Audit service that accepts both calls and discards them, leaving every argument, including the
 * attribute collection, untouched; it is the fallback chosen when the audit API is unsupported or
 * the AuditService cannot be found.
 */
package de.priritor.apitokenauth.auditlog;

import com.atlassian.audit.entity.AuditAttribute;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nonnull;

import java.util.Collection;

public class NoOpAuditLogService implements AuditLogService {

  @Override
  public void logConfigurationUpdate(
          @Nonnull String auditRecordSummary,
          @Nonnull JsonNode beforeConfigJsonNode,
          @Nonnull JsonNode afterConfigJsonNode) {
    // do nothing.
  }

  @Override
  public void storeAuditRecord(
          @Nonnull String tokenCreatedOrUsedByUserName,
          @Nonnull String tokenForUserKey,
          @Nonnull String remoteAddress,
          long tokenValidUntil,
          @Nonnull String auditTypeCategory,
          @Nonnull String auditTypeAction,
          @Nonnull Collection<AuditAttribute> extraAttributes) {
    // do nothing
  }
}
