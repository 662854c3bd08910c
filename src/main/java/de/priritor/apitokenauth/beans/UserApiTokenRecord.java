/*
 * Turns a stored token record into a bean ready for JSON. The constructor copies the plain columns
 * of the stored record unchanged. It then parses two JSON text columns, the allowed IP ranges and
 * the header value access rules, into typed lists with Jackson. A missing or empty text column
 * becomes an empty list, so a bean built from a stored record always has non-null lists; the
 * setters can still replace them with anything. The private no-argument constructor, together with
 * the getters and setters, lets Jackson create and fill the bean from JSON.
 */
package de.priritor.apitokenauth.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
public class UserApiTokenRecord {

    private int id;
    private String description;
    private String tokenForUserKey;
    private String tokenCreatedByUserKey;
    /**
     * Timestamps are copied as stored; this class neither converts nor checks them.
     */
    private long created;
    private long lastAccessed;
    private int tokenScope;
    private long validUntil;

    //rate limiting
    private int rateLimitBucketLifetime;
    private int rateLimitBucketSize;

    //IP and header filtering
    private List<IpAddressWithTag> allowedIpRanges;
    private List<HeaderValueAccessRule> headerValueAccessRules;

    private UserApiTokenRecord() {
    }

    /**
     * Throws JsonProcessingException when either JSON column holds text that does not parse as a
     * list of the target type. In that case no bean is returned, even if the other column is
     * valid.
     */
    public UserApiTokenRecord(AoUserApiTokenRecord aoUserApiTokenRecord) throws JsonProcessingException {
        this.id = aoUserApiTokenRecord.getID();
        this.description = aoUserApiTokenRecord.getDescription();
        this.tokenForUserKey = aoUserApiTokenRecord.getUserKey();
        this.tokenCreatedByUserKey = aoUserApiTokenRecord.getCreatedByUserKey();
        this.created = aoUserApiTokenRecord.getCreated();
        this.lastAccessed = aoUserApiTokenRecord.getLastAccessed();
        this.validUntil = aoUserApiTokenRecord.getValidUntil();
        this.tokenScope = aoUserApiTokenRecord.getTokenScope();
        this.rateLimitBucketLifetime = aoUserApiTokenRecord.getRateLimitBucketLifetime();
        this.rateLimitBucketSize = aoUserApiTokenRecord.getRateLimitBucketSize();

        // One mapper handles both parses. A new mapper is created for each record that is
        // converted.
        ObjectMapper objectMapper = new ObjectMapper();

        // The stored text is parsed only when it is both non-null and non-empty; otherwise a new
        // empty list is used. The column getter is called twice for the check and once more to
        // read the value.
        if (aoUserApiTokenRecord.getAllowedIpRanges() != null && !aoUserApiTokenRecord.getAllowedIpRanges().isEmpty()) {
            // The anonymous TypeReference keeps the element type at runtime, so Jackson builds
            // IpAddressWithTag objects rather than generic maps.
            this.allowedIpRanges = objectMapper.readValue(aoUserApiTokenRecord.getAllowedIpRanges(), new TypeReference<List<IpAddressWithTag>>() {
            });
        } else {
            this.allowedIpRanges = new ArrayList<>();
        }

        // The same rule applies to the header rules: null or empty text gives an empty, mutable
        // list.
        if (aoUserApiTokenRecord.getHeaderValueAccessRules() != null && !aoUserApiTokenRecord.getHeaderValueAccessRules().isEmpty()) {
            // Parses into HeaderValueAccessRule elements. A parse failure here ends the
            // constructor even though the IP ranges were already set.
            this.headerValueAccessRules = objectMapper.readValue(aoUserApiTokenRecord.getHeaderValueAccessRules(), new TypeReference<List<HeaderValueAccessRule>>() {
            });
        } else {
            this.headerValueAccessRules = new ArrayList<>();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTokenForUserKey() {
        return tokenForUserKey;
    }

    public void setTokenForUserKey(String tokenForUserKey) {
        this.tokenForUserKey = tokenForUserKey;
    }

    public String getTokenCreatedByUserKey() {
        return tokenCreatedByUserKey;
    }

    public void setTokenCreatedByUserKey(String tokenCreatedByUserKey) {
        this.tokenCreatedByUserKey = tokenCreatedByUserKey;
    }

    public void setTokenScope(int tokenScope) {
        this.tokenScope = tokenScope;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public int getTokenScope() {
        return tokenScope;
    }

    public int getRateLimitBucketLifetime() {
        return rateLimitBucketLifetime;
    }

    public void setRateLimitBucketLifetime(int rateLimitBucketLifetime) {
        this.rateLimitBucketLifetime = rateLimitBucketLifetime;
    }

    public int getRateLimitBucketSize() {
        return rateLimitBucketSize;
    }

    public void setRateLimitBucketSize(int rateLimitBucketSize) {
        this.rateLimitBucketSize = rateLimitBucketSize;
    }

    public List<IpAddressWithTag> getAllowedIpRanges() {
        return allowedIpRanges;
    }

    public void setAllowedIpRanges(List<IpAddressWithTag> allowedIpRanges) {
        this.allowedIpRanges = allowedIpRanges;
    }

    public List<HeaderValueAccessRule> getHeaderValueAccessRules() {
        return headerValueAccessRules;
    }

    public void setHeaderValueAccessRules(List<HeaderValueAccessRule> headerValueAccessRules) {
        this.headerValueAccessRules = headerValueAccessRules;
    }
}
