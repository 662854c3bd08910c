/*
 * Spring component that picks one audit implementation at construction and forwards both calls to
 * it unchanged. The writing service is used only when the host version supports the audit API and
 * an AuditService can be located; otherwise every call goes to the no-op service, so callers need
 * no support check of their own.
 */
package de.priritor.apitokenauth.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;

import jakarta.annotation.Nonnull;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegatingAuditLogService implements AuditLogService {

  private static final Logger logger = LoggerFactory.getLogger(DelegatingAuditLogService.class);
  /**
   * Fixed for the bean's lifetime; a change in platform support is only seen when the component is
   * constructed again.
   */
  private final AuditLogService delegate;

  @Autowired
  public DelegatingAuditLogService(
          @Nonnull AtlasCompatApiFactory atlasCompatApiFactory, UserManager userManager) {
    if (AuditLogUtil.supportsAuditLogApi(atlasCompatApiFactory)) {
      AuditService auditService = ComponentLocator.getComponent(AuditService.class);
      // A null lookup result on a supported version falls back to no-op and logs an error instead
      // of failing the constructor.
      if (auditService == null) {
        logger.error("Failed to load AuditService.class, falling back to NoOp-Implementation!");
        delegate = new NoOpAuditLogService();
      } else {
        delegate = new NewApiAuditLogService(auditService, userManager);
      }
    } else {
      delegate = new NoOpAuditLogService();
    }
  }

  @Override
  public void logConfigurationUpdate(
      @Nonnull String auditRecordSummary,
      @Nonnull JsonNode beforeConfigJsonNode,
      @Nonnull JsonNode afterConfigJsonNode) {
    delegate.logConfigurationUpdate(auditRecordSummary, beforeConfigJsonNode, afterConfigJsonNode);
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
    delegate.storeAuditRecord(
        tokenCreatedOrUsedByUserName,
        tokenForUserKey,
        remoteAddress,
        tokenValidUntil,
        auditTypeCategory,
        auditTypeAction,
        extraAttributes);
  }
}
