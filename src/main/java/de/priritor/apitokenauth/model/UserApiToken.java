/*
 * Holds the settings of one API token, built by Jackson through the @JsonCreator constructor,
 * which maps each named JSON property to a final field. Every field is set once in that
 * constructor and read through a matching getter; the class has no setters. The two list fields
 * are copied into new ArrayLists, and a missing or null list becomes an empty one, so those two
 * getters never return null.
 */
package de.priritor.apitokenauth.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;

import java.util.ArrayList;
import java.util.List;

public class UserApiToken {
    private final int id;
    private final String plainTextToken;
    private final String tokenDescription;
    private final String tokenForUserKey;
    private final int tokenValidityTimeInMonths;
    /**
     * Expiry is kept both as a string and as epoch-style milliseconds; the constructor does not
     * check that the two agree.
     */
    private final String tokenExpirationDateTime;
    private final long tokenExpirationDateTimeMillis;
    private final int tokenScope;
    private final int rateLimitBucketLifetime;
    private final int rateLimitBucketSize;
    private final String publicKey;
    private final List<IpAddressWithTag> allowedIpRanges;
    private final List<HeaderValueAccessRule> headerValueAccessRules;

    /**
     * Jackson calls this with each property by name; by default a property absent from the JSON
     * arrives as 0 for int and long parameters and as null for strings and lists.
     */
    @JsonCreator
    public UserApiToken(
            @JsonProperty("id") final int id,
            @JsonProperty("plainTextToken") final String plainTextToken,
            @JsonProperty("tokenDescription") final String tokenDescription,
            @JsonProperty("tokenForUserKey") final String tokenForUserKey,
            @JsonProperty("tokenValidityTimeInMonths") final int tokenValidityTimeInMonths,
            @JsonProperty("tokenExpirationDateTime") final String tokenExpirationDateTime,
            @JsonProperty("tokenExpirationDateTimeMillis") final long tokenExpirationDateTimeMillis,
            @JsonProperty("tokenScope") final int tokenScope,
            @JsonProperty("rateLimitBucketLifetime") final int rateLimitBucketLifetime,
            @JsonProperty("rateLimitBucketSize") final int rateLimitBucketSize,
            @JsonProperty("publicKey") final String publicKey,
            @JsonProperty("allowedIpRanges") final List<IpAddressWithTag> allowedIpRanges,
            @JsonProperty("headerValueAccessRules") final List<HeaderValueAccessRule> headerValueAccessRules
    ) {
        this.id = id;
        this.plainTextToken = plainTextToken;
        this.tokenDescription = tokenDescription;
        this.tokenForUserKey = tokenForUserKey;
        this.tokenValidityTimeInMonths = tokenValidityTimeInMonths;
        this.tokenExpirationDateTime = tokenExpirationDateTime;
        this.tokenExpirationDateTimeMillis = tokenExpirationDateTimeMillis;
        this.tokenScope = tokenScope;
        this.rateLimitBucketLifetime = rateLimitBucketLifetime;
        this.rateLimitBucketSize = rateLimitBucketSize;
        this.publicKey = publicKey;
        // Copying detaches the field from the list passed in, so later changes to that list do not
        // show here; e.g. JSON without allowedIpRanges gives an empty list rather than null.
        this.allowedIpRanges = (allowedIpRanges == null) ? new ArrayList<>() : new ArrayList<>(allowedIpRanges);
        // Same copy-or-empty rule as for allowedIpRanges.
        this.headerValueAccessRules = (headerValueAccessRules == null) ? new ArrayList<>() : new ArrayList<>(headerValueAccessRules);
    }

    public int getId() {
        return id;
    }

    public String getPlainTextToken() {
        return plainTextToken;
    }

    public String getTokenDescription() {
        return tokenDescription;
    }

    public String getTokenForUserKey() {
        return tokenForUserKey;
    }

    public int getTokenValidityTimeInMonths() {
        return tokenValidityTimeInMonths;
    }

    public String getTokenExpirationDateTime() {
        return tokenExpirationDateTime;
    }

    public long getTokenExpirationDateTimeMillis() {
        return tokenExpirationDateTimeMillis;
    }

    public int getTokenScope() {
        return tokenScope;
    }

    public int getRateLimitBucketLifetime() {
        return rateLimitBucketLifetime;
    }

    public int getRateLimitBucketSize() {
        return rateLimitBucketSize;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it change this token's
     * list.
     */
    public List<IpAddressWithTag> getAllowedIpRanges() {
        return allowedIpRanges;
    }

    public List<HeaderValueAccessRule> getHeaderValueAccessRules() {
        return headerValueAccessRules;
    }
}
