/*
 * Contract for audit logging of token activity and configuration changes; implementations either
 * write events through the product audit API or, as the fallback, discard them, and a delegating
 * one chooses between the two.
 */
package de.priritor.apitokenauth.auditlog;

import com.atlassian.audit.entity.AuditAttribute;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nonnull;

import java.util.Collection;

public interface AuditLogService {

  void logConfigurationUpdate(
      @Nonnull String auditRecordSummary,
      @Nonnull JsonNode beforeConfigJsonNode,
      @Nonnull JsonNode afterConfigJsonNode);

  void storeAuditRecord(
      @Nonnull String tokenCreatedOrUsedByUserName,
      @Nonnull String tokenForUserKey,
      @Nonnull String remoteAddress,
      long tokenValidUntil,
      @Nonnull String auditTypeCategory,
      @Nonnull String auditTypeAction,
      @Nonnull Collection<AuditAttribute> extraAttributes);
}
