package de.priritor.apitokenauth.ao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@SuppressWarnings("FieldAccessNotGetterSetter")
@JsonAutoDetect
@Table("ATA_TOKEN")
public interface AoUserApiTokenRecord extends Entity {

  @Indexed
  @NotNull
  @StringLength(255)
  void setUserKey(String userKey);

  String getUserKey();

  /**
   * Indexed and capped at 8 characters, so a longer token key does not fit the column.
   */
  @Indexed
  @NotNull
  @StringLength(8)
  void setTokenKey(String tokenKey);

  String getTokenKey();

  /**
   * No length cap. Unlike the user and token keys, this column carries no index.
   */
  @NotNull
  @StringLength(StringLength.UNLIMITED)
  void setToken(String token);

  String getToken();

  @NotNull
  @StringLength(50)
  void setTokenVersion(String tokenVersion);

  String getTokenVersion();

  @NotNull
  @StringLength(255)
  @Indexed
  void setDescription(String description);

  String getDescription();

  @NotNull
  long getCreated();

  void setCreated(long created);

  long getLastAccessed();

  void setLastAccessed(long lastAccessed);

  /**
   * @return milliseconds timestamp at which the token will no longer be valid, usually the
   *     time since epoch in millis after which the token will be invalid.
   */
  long getValidUntil();

  /**
   * @param validUntil a time since epoch timestamp that is expressed in milliseconds.
   */
  void setValidUntil(long validUntil);

  @Indexed
  @StringLength(255)
  void setCreatedByUserKey(String createdByUserKey);

  String getCreatedByUserKey();

  @NotNull
  int getTokenScope();

  void setTokenScope(int scope);

  @NotNull
  int getRateLimitBucketLifetime();

  void setRateLimitBucketLifetime(int rateLimitBucketLifetime);

  @NotNull
  int getRateLimitBucketSize();

  void setRateLimitBucketSize(int rateLimitBucketSize);

  String getAllowedIpRanges();

  @StringLength(StringLength.UNLIMITED)
  void setAllowedIpRanges(String allowedIpRanges);

  String getHeaderValueAccessRules();

  @StringLength(StringLength.UNLIMITED)
  void setHeaderValueAccessRules(String headerValueAccessRules);
}
