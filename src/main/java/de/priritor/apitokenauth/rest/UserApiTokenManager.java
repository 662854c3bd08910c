/*
 * Stores, finds and checks API token records kept in an ActiveObjects table. A token string is an
 * eight-character lookup key followed by a secret: createUserApiTokenRecord stores the key in
 * plain form and the secret only as a hash, and checkToken and checkBearerToken split the
 * presented string at offset 8 to find candidate rows and verify the secret. For the listing
 * views, createQueryAndFilterString turns filter arguments and date presets (resolved by
 * getFromAndUntilDateTimeFromPreset) into a Query plus a URL query string, which
 * getUserTokensByFilter and getUserTokensByFilterCount then run. Update and delete calls apply
 * owner and on-behalf permission checks, and each write is wrapped in an ActiveObjects
 * transaction.
 */
package de.priritor.apitokenauth.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.PluginProperties;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.utils.HttpUtils;
import de.priritor.apitokenauth.utils.PasswordUtil;
import de.priritor.apitokenauth.utils.Tuple;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state: its only fields are the logger, the injected collaborators and
 * constant SQL fragments, so one instance can serve concurrent callers.
 */
@Named
public class UserApiTokenManager {
    private static final Logger logger = LoggerFactory.getLogger(UserApiTokenManager.class);
    private final ActiveObjects activeObjects;
    private final PasswordUtil passwordUtil;
    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;

    //Queries
    private static final String VALIDITY_DB_COLUMN = "VALID_UNTIL";
    /**
     * Used in "VALID_UNTIL > 0 AND VALID_UNTIL < ?" so that tokens stored with 0 (never expiring)
     * are left out of "expires before" filters.
     */
    private static final String WHERE_CLAUSE_GREATER_ZERO_AND = " > 0 AND ";
    private static final String WHERE_CLAUSE_USER_KEY_FILTER = "USER_KEY = ?";
    /**
     * Matches one user's tokens that either never expire (0) or expire after the second bound
     * parameter, which getActiveTokenCountForUser sets to the current time.
     */
    private static final String WHERE_CLAUSE_COUNT_ACTIVE_USER_TOKENS = WHERE_CLAUSE_USER_KEY_FILTER + " AND ("
            + VALIDITY_DB_COLUMN + " = 0 OR " + VALIDITY_DB_COLUMN + " > ?)";


    /**
     * Returns (from, until) as UTC epoch millis for a preset; the preset must be non-null, since
     * endsWith runs outside the try. Suffix _ALL or _NEVER gives (0,0), meaning no range; _CUSTOM
     * gives (-1,-1) so callers keep their explicit bounds; _THIS gives the current month; anything
     * else is parsed as "sign,months,x".
     */
    public static Tuple<Long, Long> getFromAndUntilDateTimeFromPreset(String selectedDatePreset , TimeZone timeZone){
        if (selectedDatePreset.endsWith("_ALL") || selectedDatePreset.endsWith("_NEVER")) {
            return new Tuple<>(0L, 0L);
        }else if (selectedDatePreset.endsWith("_CUSTOM")) {
            return new Tuple<>(-1L, -1L);
        }else if (selectedDatePreset.endsWith("_THIS")) {
            // Both ends are computed in the caller's time zone, from the first day at 00:00:00.000
            // to the last day at 23:59:59.999, and only then converted to UTC millis, so month
            // borders follow the user's calendar and not the server's.
            return new Tuple<>(new DateTime(System.currentTimeMillis()).withZone(DateTimeZone.forTimeZone(timeZone)).dayOfMonth().withMinimumValue().withMillisOfDay(0).withZone(DateTimeZone.UTC).getMillis(),
                    new DateTime(System.currentTimeMillis()).withZone(DateTimeZone.forTimeZone(timeZone)).dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999).withZone(DateTimeZone.UTC).getMillis());
        }else{
            //specific dates before or after
            try {
                // Exactly three comma-separated parts are required; only the sign and the month
                // count are read. Any other shape falls through to (0,0).
                String[] parsedPreset = selectedDatePreset.split(",");
                if (parsedPreset.length == 3) {
                    if (parsedPreset[0].equals("-")) {
                        // Past range: with the current month numbered 6 and preset "-,3,x", from
                        // is the start of month 3 and until (below) is the end of month 5.
                        DateTime fromDateTime = DateTime.now().withZone(DateTimeZone.forTimeZone(timeZone))
                                .minusMonths(Integer.parseInt(parsedPreset[1]))
                                .withDayOfMonth(1).withMillisOfDay(0)
                                .withZone(DateTimeZone.UTC);
                        // The end is always the end of the previous month, whatever the count, so
                        // "-,1,x" covers just the previous month and the current month is never
                        // included.
                        DateTime untilDateTime = DateTime.now().withZone(DateTimeZone.forTimeZone(timeZone))
                                .minusMonths(1)         //We operate with ranges in the past, so we always count X months back till previous month
                                .dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999)
                                .withZone(DateTimeZone.UTC);
                        return new Tuple<>(fromDateTime.getMillis(), untilDateTime.getMillis());
                    } else if (parsedPreset[0].equals("+")) {
                        // Future range: with the current month numbered 6 and "+,2,x", from is the
                        // start of month 7 and until is the end of month 8, so the current month
                        // is skipped.
                        DateTime fromDateTime = DateTime.now().withZone(DateTimeZone.forTimeZone(timeZone))
                                .plusMonths(1)
                                .withDayOfMonth(1).withMillisOfDay(0)
                                .withZone(DateTimeZone.UTC);
                        DateTime untilDateTime = DateTime.now().withZone(DateTimeZone.forTimeZone(timeZone))
                                .plusMonths(Integer.parseInt(parsedPreset[1]))
                                .dayOfMonth().withMaximumValue().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999)
                                .withZone(DateTimeZone.UTC);
                        return new Tuple<>(fromDateTime.getMillis(), untilDateTime.getMillis());
                    }
                }
            }catch (Exception e){
                // A non-numeric month count (NumberFormatException) lands here and the preset
                // falls back to (0,0), which callers treat as no date filter.
                logger.error("Exception while parsing a date time preset:", e);
            }
            return new Tuple<>(0L, 0L);
        }
    }

    /**
     * notValidAfter chooses the mode. A value of 0 or -1 matches VALID_UNTIL exactly, and a
     * positive value matches tokens expiring before that instant. In both cases every other
     * argument is ignored. Only other negative values build the full preset-driven filter on
     * expiry, created, last used, users, description, scope and rate limit. Throws
     * UnsupportedEncodingException from the parameter encoding.
     */
    Tuple<Query, String> createQueryAndFilterString(
                                    TimeZone timeZone,
                                    long notValidAfter,
                                    //createdFrom | until
                                    String createdDatePreset,
                                    long fromCreated,
                                    long untilCreated,
                                    //lastUsedFrom | until
                                    String lastUsedPreset,
                                    long fromLastUsed,
                                    long untilLastUsed,
                                    //expires after | before | between
                                    String expiresDuringPreset,
                                    long fromExpiresDuring,
                                    long untilExpiresDuring,
                                    String description,
                                    Set<String> userKeys,
                                    int tokenScope, int rateLimitBucketLifetime) throws UnsupportedEncodingException {
        //Building a query on AO
        List<String> whereParts = new ArrayList<>();
        // Must stay in step with whereParts: each "?" placeholder takes its value from this list
        // in the order added, so a filter block has to push its SQL part and its parameter
        // together.
        List<Object> queryParams = new ArrayList<>();
        // Collected as "name=value" pairs and joined with '&' at the end, so the client can replay
        // the same filter through the API URL.
        List<String> filterStringParams = new ArrayList<>(); //We will use this to save current filter parameters (to an API URL) in the client side
        //Handling VALID_UNTIL
        if (notValidAfter != -1 && notValidAfter != 0) {
            // Positive: tokens that have an expiry date earlier than notValidAfter; never-expiring
            // rows (0) are excluded by the "> 0" part.
            if (notValidAfter > 0) {    //specific value of VALID_UNTIL
                whereParts.add(VALIDITY_DB_COLUMN + WHERE_CLAUSE_GREATER_ZERO_AND + VALIDITY_DB_COLUMN + " < ?");
                queryParams.add(notValidAfter);
                filterStringParams.add("notValidAfter=" + UserApiTokenResource.encodeQueryParameter(notValidAfter + ""));
            }else{  //Filtering by presets
                //VALID_UNTIL preset filter (expires during)
                Tuple<Long, Long> expiresFromUntil = getFromAndUntilDateTimeFromPreset(expiresDuringPreset, timeZone);
                // A preset only overrides the explicit bounds when it resolves to a positive
                // start; for _CUSTOM (-1) or _ALL (0) the caller-supplied
                // fromExpiresDuring/untilExpiresDuring are kept.
                if (expiresFromUntil.getFirst() > 0) {
                    fromExpiresDuring = expiresFromUntil.getFirst();
                    untilExpiresDuring = expiresFromUntil.getSecond();
                }
                // E_NEVER matches only tokens stored with VALID_UNTIL 0, and any explicit expiry
                // bounds are ignored.
                if (expiresDuringPreset.equals("E_NEVER")) {
                    whereParts.add(VALIDITY_DB_COLUMN + " = ? ");
                    queryParams.add(0);
                    filterStringParams.add("expiresDuringPreset=" + UserApiTokenResource.encodeQueryParameter(expiresDuringPreset));
                }else{  //filtering on some date
                    // Both bounds are inclusive, and a bound of 0 or less leaves that end open, so
                    // only one side may be applied.
                    if (fromExpiresDuring > 0) {
                        whereParts.add(VALIDITY_DB_COLUMN + " >= ? ");
                        queryParams.add(fromExpiresDuring);
                        filterStringParams.add("fromExpiresDuring=" + UserApiTokenResource.encodeQueryParameter(fromExpiresDuring + ""));
                    }
                    if (untilExpiresDuring > 0) {
                        whereParts.add(VALIDITY_DB_COLUMN + " <= ? ");
                        queryParams.add(untilExpiresDuring);
                        filterStringParams.add("untilExpiresDuring=" + UserApiTokenResource.encodeQueryParameter(untilExpiresDuring + ""));
                    }
                }
                //Created date preset filter
                Tuple<Long, Long> createdFromUntil = getFromAndUntilDateTimeFromPreset(createdDatePreset, timeZone);
                // Same override rule as for expiry: a positive preset start replaces the explicit
                // created bounds, otherwise the passed values stay.
                if (createdFromUntil.getFirst() > 0) {
                    fromCreated = createdFromUntil.getFirst();
                    untilCreated = createdFromUntil.getSecond();
                }
                // The CREATED bounds are inclusive; a value of 0 or less means no bound on that
                // side.
                if (fromCreated > 0) {
                    whereParts.add("CREATED >= ? ");
                    queryParams.add(fromCreated);
                    filterStringParams.add("fromCreated=" + UserApiTokenResource.encodeQueryParameter(fromCreated + ""));
                }
                if (untilCreated > 0) {
                    whereParts.add("CREATED <= ? ");
                    queryParams.add(untilCreated);
                    filterStringParams.add("untilCreated=" + UserApiTokenResource.encodeQueryParameter(untilCreated + ""));
                }
                //Last used date preset filter
                Tuple<Long, Long> lastUsedFromUntil = getFromAndUntilDateTimeFromPreset(lastUsedPreset, timeZone);
                // Same override rule again, applied to the last-used range.
                if (lastUsedFromUntil.getFirst() > 0) {
                    fromLastUsed = lastUsedFromUntil.getFirst();
                    untilLastUsed = lastUsedFromUntil.getSecond();
                }
                // Tokens with no recorded access value are not guaranteed to match these
                // comparisons, so a last-used filter can hide tokens that have never been used.
                if (fromLastUsed > 0) {
                    whereParts.add("LAST_ACCESSED >= ? ");      //this column contains the Unix time in millis
                    queryParams.add(fromLastUsed);
                    filterStringParams.add("fromLastUsed=" + UserApiTokenResource.encodeQueryParameter(fromLastUsed + ""));
                }
                if (untilLastUsed > 0) {
                    whereParts.add("LAST_ACCESSED <= ? ");
                    queryParams.add(untilLastUsed);
                    filterStringParams.add("untilLastUsed=" + UserApiTokenResource.encodeQueryParameter(untilLastUsed + ""));
                }
                //User(s) search - use IN ( ? , ? , ...)
                if (userKeys != null && !userKeys.isEmpty() && !(userKeys.size() == 1 && userKeys.contains("undefined"))) {
                    // Emits one placeholder per key, e.g. two keys give "USER_KEY IN (?, ?)". Each
                    // key is trimmed before binding and written as its own userFilter pair. The
                    // block is skipped for a null or empty set, or for a set holding only
                    // "undefined".
                    StringBuilder sb = new StringBuilder();
                    sb.append("USER_KEY IN (");
                    boolean isFirst = true;
                    for (String userKey : userKeys) {
                        if (isFirst) {
                            sb.append("?");
                            isFirst = false;
                        } else {
                            sb.append(", ?");
                        }
                        queryParams.add(userKey.trim());
                        filterStringParams.add("userFilter=" + UserApiTokenResource.encodeQueryParameter(userKey.trim()));
                    }
                    sb.append(")");
                    whereParts.add(sb.toString());
                }
                //Filtering by description
                if (description != null && !description.equalsIgnoreCase("null") && !description.isEmpty() && !description.equalsIgnoreCase("undefined")) {
                    // MySQL gets the bare column name, because by default it reads double quotes
                    // as string delimiters. Other databases get the quoted upper-case identifier,
                    // which standard SQL matches case-sensitively.
                    if (activeObjects.moduleMetaData().getDatabaseType() == DatabaseType.MYSQL) {
                        whereParts.add(" LOWER(DESCRIPTION) LIKE LOWER(?)");
                    } else {
                        whereParts.add(" LOWER(\"DESCRIPTION\") LIKE LOWER(?)");
                    }
                    // Wrapping in % makes this a contains match, and LOWER on both sides makes it
                    // case-insensitive, e.g. "ci" matches "Nightly CI job".
                    queryParams.add("%" + description + "%");
                    filterStringParams.add("descriptionFilter=" + UserApiTokenResource.encodeQueryParameter(description));
                }
                /* Filtering by tokenScope */
                if (tokenScope == -1) {
                    // -1 means any of scopes 0, 1 or 2, and rows with other scope values are not
                    // returned. The tokenScope pair is written to the filter string in both cases.
                    whereParts.add(" TOKEN_SCOPE IN (0, 1, 2) ");
                } else {
                    whereParts.add(" TOKEN_SCOPE = ? ");
                    queryParams.add(tokenScope);
                }
                filterStringParams.add("tokenScope=" + UserApiTokenResource.encodeQueryParameter(tokenScope + ""));

                /* Filtering by rate limit bucket lifetime */
                if(rateLimitBucketLifetime == -1) {
                    // -1 means any non-negative bucket lifetime, so rows with a negative lifetime
                    // are excluded.
                    whereParts.add(" RATE_LIMIT_BUCKET_LIFETIME >= 0");
                } else {
                    whereParts.add(" RATE_LIMIT_BUCKET_LIFETIME = ? ");
                    queryParams.add(rateLimitBucketLifetime);
                }
                filterStringParams.add("rateLimitBucketLifetime=" + UserApiTokenResource.encodeQueryParameter(rateLimitBucketLifetime + ""));
            }
        }else{  //-1 or 0: exact value of VALID_UNTIL
            // 0 lists never-expiring tokens; -1 matches rows whose VALID_UNTIL is literally -1.
            whereParts.add(VALIDITY_DB_COLUMN + " = ? ");
            queryParams.add(notValidAfter);
            filterStringParams.add("notValidAfter=" + UserApiTokenResource.encodeQueryParameter(notValidAfter + ""));
        }
        Query query = Query.select();
        if(!whereParts.isEmpty()) {
            // Parts are ANDed in insertion order, which is the same order as queryParams, so
            // placeholders and values line up.
            String whereClauseString = String.join(" AND ", whereParts);
            logger.trace("whereClauseString: {}, queryParams: {}", whereClauseString, queryParams);
            query.where(whereClauseString, queryParams.toArray());
        }
        // For example, notValidAfter 0 yields the filter string "notValidAfter=0" beside a query
        // on "VALID_UNTIL = ?" with parameter 0.
        return new Tuple<>(query, String.join("&", filterStringParams));
    }

    @Inject
    public UserApiTokenManager(final @ComponentImport ActiveObjects activeObjects,
                               final PasswordUtil passwordUtil,
                               final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface)
    {
        this.activeObjects = activeObjects;
        this.passwordUtil = passwordUtil;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
    }

    /**
     * Count all tokens, filter according to multiple specified query parameteres
     * @return number of tokens matching the filters
     */
    int getUserTokensByFilterCount(Query query) {
        // Runs the Query as given, without adding ordering or paging and outside an explicit
        // transaction.
        return activeObjects.count(AoUserApiTokenRecord.class, query);
    }

    /**
     * Find all tokens, filter according to multiple specified query parameteres
     * @return tokens matching the filters
     */
    AoUserApiTokenRecord[] getUserTokensByFilter(int offset, int count, Query query) {
        // A negative count means no page limit, e.g. count -1 becomes Integer.MAX_VALUE.
        int effectiveCount = (count < 0) ? Integer.MAX_VALUE : count;
        // Modifies the caller's Query object in place by adding ORDER BY VALID_UNTIL, LIMIT and
        // OFFSET. With SQL's default ascending order, never-expiring rows (0) come before dated
        // ones.
        query.order(VALIDITY_DB_COLUMN);
        query.limit(effectiveCount);
        query.offset(offset);
        return activeObjects.executeInTransaction(() ->
                activeObjects.find(AoUserApiTokenRecord.class, query));
    }

    /**
     * notValidAfterMillis -1 returns all of the user's tokens; 0 returns only never-expiring ones;
     * a positive value returns those expiring before that instant. Any other negative value leaves
     * "VALID_UNTIL > 0 AND VALID_UNTIL < ?" unsatisfiable, so the result is empty.
     */
    AoUserApiTokenRecord[] getSingleUserTokensByFilter(int offset, int count, long notValidAfterMillis, String userKey) {
        int effectiveCount = (count < 0) ? Integer.MAX_VALUE : count;
        String whereClause = VALIDITY_DB_COLUMN+ WHERE_CLAUSE_GREATER_ZERO_AND
                + VALIDITY_DB_COLUMN + " < ? AND " + WHERE_CLAUSE_USER_KEY_FILTER;
        //No expiry date
        if (notValidAfterMillis == 0) {
            whereClause = VALIDITY_DB_COLUMN + " = ? AND " + WHERE_CLAUSE_USER_KEY_FILTER;
        }
        if (notValidAfterMillis == -1) {    //filter only by user, no expiration filtering
            return activeObjects.executeInTransaction(() ->
                    activeObjects.find(
                            AoUserApiTokenRecord.class, Query.select()
                                    .where(WHERE_CLAUSE_USER_KEY_FILTER, userKey)
                                    .limit(effectiveCount)
                                    .offset(offset)
                                    .order(VALIDITY_DB_COLUMN)
                    )
            );
        }
        // whereClause is reassigned above, so it is not effectively final; this copy is what
        // allows the lambda to capture it.
        String allSingleUserTokensByFilterWhereClause = whereClause;
        return activeObjects.executeInTransaction(() ->
                activeObjects.find(
                        AoUserApiTokenRecord.class, Query.select()
                                .where(allSingleUserTokensByFilterWhereClause, notValidAfterMillis, userKey)
                                .limit(effectiveCount)
                                .offset(offset)
                                .order(VALIDITY_DB_COLUMN)
                )
        );
    }

    /**
     * Counting counterpart of getSingleUserTokensByFilter with the same three modes, but with no
     * paging and no explicit transaction.
     */
    int getSingleUserTokensByFilterCount(long notValidAfterMillis, String userKey) {
        String whereClause = VALIDITY_DB_COLUMN + WHERE_CLAUSE_GREATER_ZERO_AND
                + VALIDITY_DB_COLUMN + " < ? AND " + WHERE_CLAUSE_USER_KEY_FILTER;
        if (notValidAfterMillis == 0) {
            whereClause = VALIDITY_DB_COLUMN + " = ? AND " + WHERE_CLAUSE_USER_KEY_FILTER;
        }
        if (notValidAfterMillis == -1) {    //filter only by user, no expiration filtering
            // No lambda captures whereClause here, so it can be reassigned directly.
            whereClause = WHERE_CLAUSE_USER_KEY_FILTER;
            return activeObjects.count(
                    AoUserApiTokenRecord.class, Query.select()
                            .where(whereClause, userKey)
            );
        }
        return activeObjects.count(
                AoUserApiTokenRecord.class, Query.select()
                        .where(whereClause, notValidAfterMillis, userKey)
        );
    }

    /**
     * Find a token record by its token key and that a user enters
     *
     * @param userKey user key
     * @param tokenFromRestRequest full user entered token
     * @return token record or null, if not found
     */
    public AoUserApiTokenRecord checkToken(String userKey, String tokenFromRestRequest) {
        // tokenFromRestRequest must be non-null. A string of eight characters or fewer cannot hold
        // both a key and a secret, so it is rejected before any database access.
        if (tokenFromRestRequest.length() <= 8) {
            return null;
        }
        // The first eight characters are the stored TOKEN_KEY, which narrows the lookup to a few
        // rows of this user before any hash is checked.
        List<AoUserApiTokenRecord> tokens = Arrays.asList(getUserTokenCandidates(userKey, tokenFromRestRequest.substring(0, 8)));

        // The remainder after the key is verified against each candidate's stored hash, with the
        // row's validUntil also passed to verifyToken. The first match in ID order wins, and null
        // means no match.
        return tokens
                .stream()
                .filter(t -> passwordUtil.verifyToken(t.getValidUntil(), tokenFromRestRequest.substring(8), t.getToken()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Rows are returned in ID order, which fixes which record checkToken returns if several
     * verify.
     */
    private AoUserApiTokenRecord[] getUserTokenCandidates(String userKey, String tokenKey) {
        return activeObjects.executeInTransaction(() ->
                activeObjects.find(
                        AoUserApiTokenRecord.class, Query.select()
                                .where("USER_KEY = ? AND TOKEN_KEY = ?", userKey, tokenKey)
                                .order("ID")
                )
        );
    }

    /**
     * Unlike checkToken there is no user restriction: the key prefix alone selects candidates, so
     * the owning user has to be read from the returned record.
     */
    public AoUserApiTokenRecord checkBearerToken(String tokenFromRestRequest) {
        if (tokenFromRestRequest.length() <= 8) {
            return null;
        }
        List<AoUserApiTokenRecord> tokens = Arrays.asList(getBearerTokenCandidates(tokenFromRestRequest.substring(0, 8)));

        return tokens
                .stream()
                .filter(t -> passwordUtil.verifyToken(t.getValidUntil(), tokenFromRestRequest.substring(8), t.getToken()))
                .findFirst()
                .orElse(null);
    }

    private AoUserApiTokenRecord[] getBearerTokenCandidates(String tokenKey) {
        return activeObjects.executeInTransaction(() ->
                activeObjects.find(
                        AoUserApiTokenRecord.class, Query.select()
                                .where("TOKEN_KEY = ?", tokenKey)
                                .order("ID")
                )
        );
    }

    /**
     * Returns null when no row has this ID; ordering by ID makes the first element deterministic.
     */
    public AoUserApiTokenRecord getUserToken(int aoUserApiTokenRecordId) {
        AoUserApiTokenRecord[] aoUserApiTokenRecords = activeObjects.executeInTransaction(() ->
                activeObjects.find(
                        AoUserApiTokenRecord.class, Query.select()
                                .where("ID = ?", aoUserApiTokenRecordId)
                                .order("ID")
                )
        );
        return aoUserApiTokenRecords.length > 0 ? aoUserApiTokenRecords[0] : null;
    }

    /**
     * Every token of the user in ID order, whatever its expiry state.
     */
    AoUserApiTokenRecord[] getUserTokens(String userKey) {
        return activeObjects.executeInTransaction(() ->
                activeObjects.find(
                        AoUserApiTokenRecord.class, Query.select()
                                .where("USER_KEY = ?", userKey)
                                .order("ID")
                )
        );
    }

    /**
     * A token whose VALID_UNTIL is one millisecond before now is not counted, while tokens stored
     * with 0 always count.
     */
    int getActiveTokenCountForUser(String userKey) {
        return activeObjects.executeInTransaction(() ->
                activeObjects.count(
                        AoUserApiTokenRecord.class,
                        Query.select()
                                .where(WHERE_CLAUSE_COUNT_ACTIVE_USER_TOKENS, userKey, System.currentTimeMillis())
                )
        );
    }

    /**
     * Returns plaintext user api token, so it could be presented to a user.
     * Token plaintext is not stored in database anywhere, only password hash.
     * @return record id and token plaintext, separated by a semicolon
     */
    String createUserApiTokenRecord(final String userKey, final String tokenDescription,
                                           final int tokenValidityInMonths, final long tokenExpirationDateTimeMillis,
                                           final int tokenScope, final String createdByUserKey,
                                           final int rateLimitBucketLifetime, final int rateLimitBucketSize,
                                           final String allowedIpRanges,
                                           final String headerValueAccessRules)
    {
        // The guard skips the property lookup and message formatting when trace logging is off.
        if(logger.isTraceEnabled()) {
            logger.trace("Received a token to be inserted into AO. Description is: {}. App version is {}.", tokenDescription, PluginProperties.getProperty("pluginVersion"));
        }
        // The random key is saved in plain form for lookups. The secret is generated and hashed
        // here and only its hash is persisted, so the plaintext exists only in the returned
        // string.
        final String randomTokenKey = passwordUtil.generateRandomTokenKey();
        final String autoGeneratedUserApiToken = passwordUtil.generateSecureRandomToken();   //only showed to user and only stored as a hashed secret
        final String hashedUserApiToken = passwordUtil.hashPlainTextToken(autoGeneratedUserApiToken);

        // Validity in months is counted from now, but a positive explicit expiration replaces it;
        // with 0 months and no explicit date the token gets 0 and never expires.
        long tokenValidUntil = getTokenValidUntilTimeMillis(System.currentTimeMillis(), tokenValidityInMonths);
        if (tokenExpirationDateTimeMillis > 0) {
            tokenValidUntil = tokenExpirationDateTimeMillis;
            logger.trace("Using custom tokenExpirationDateTimeMillis of {}", tokenExpirationDateTimeMillis);
        }
        // The lambda below needs an effectively final copy of the possibly reassigned value.
        final long finalTokenValidUntil = tokenValidUntil;

        return activeObjects.executeInTransaction(() -> {
                // CREATED reads the clock again, so it can be a few milliseconds later than the
                // base used for the month-based expiry.
                final AoUserApiTokenRecord aoUserApiTokenRecord = activeObjects.create(
                        AoUserApiTokenRecord.class,
                        new DBParam("CREATED", System.currentTimeMillis()),
                        new DBParam(VALIDITY_DB_COLUMN, finalTokenValidUntil), //when the token expires
                        new DBParam("TOKEN_SCOPE", tokenScope),
                        new DBParam("USER_KEY", userKey),
                        new DBParam("TOKEN_KEY", randomTokenKey), // not secret but used to make lookups faster
                        new DBParam("TOKEN", hashedUserApiToken), //this is the hashed secret that the user enters
                        new DBParam("DESCRIPTION", tokenDescription), // only stored in the DB
                        new DBParam("TOKEN_VERSION", PluginProperties.getProperty("pluginVersion")),
                        new DBParam("CREATED_BY_USER_KEY", createdByUserKey),
                        new DBParam("RATE_LIMIT_BUCKET_LIFETIME", rateLimitBucketLifetime),
                        new DBParam("RATE_LIMIT_BUCKET_SIZE", rateLimitBucketSize),
                    new DBParam("ALLOWED_IP_RANGES", allowedIpRanges),
                    new DBParam("HEADER_VALUE_ACCESS_RULES", headerValueAccessRules)
                );
            // The part after ';' is the key followed by the secret, which is exactly what
            // checkToken splits at offset 8; e.g. record 42 yields "42;" followed by that token.
            return aoUserApiTokenRecord.getID() + ";" + randomTokenKey + autoGeneratedUserApiToken;
        });
    }

    /**
     * With a null description and null user, neither permission check runs and the call only
     * refreshes LAST_ACCESSED on the token.
     */
    public void updateUserApiTokenRecord(final int aoUserApiTokenRecordId) {
        updateUserApiTokenRecord(aoUserApiTokenRecordId, null, null, false, false);
    }

    /**
     * A missing ID yields 304 and success yields 204. A token's owner needs
     * isAllowedToCreateTokens, while anyone else needs isAllowedToCreateTokensOnBehalf, and a null
     * userKey skips both checks. A non-null description is saved without touching LAST_ACCESSED; a
     * null description only refreshes LAST_ACCESSED.
     */
    Response updateUserApiTokenRecord(final int aoUserApiTokenRecordId, final String tokenDescription, final String userKey, final boolean isAllowedToCreateTokens, final boolean isAllowedToCreateTokensOnBehalf) {
        return activeObjects.executeInTransaction(() -> {
            AoUserApiTokenRecord aoUserApiTokenRecordToBeUpdated = activeObjects.get(AoUserApiTokenRecord.class, aoUserApiTokenRecordId);
            if(aoUserApiTokenRecordToBeUpdated == null) { //user passed an ID of token, that is not present in the database
                return Response.notModified().build();
            }
            if(userKey != null && userKey.equals(aoUserApiTokenRecordToBeUpdated.getUserKey()) && (!isAllowedToCreateTokens)) {
                logger.debug("User with key {} tried to update a token description but is not allowed to.", userKey);
                return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
            }
            if(userKey != null && !userKey.equals(aoUserApiTokenRecordToBeUpdated.getUserKey()) && (!isAllowedToCreateTokensOnBehalf)) {
                logger.debug("User with key {} tried to update a token description for another user but is not allowed to.", userKey);
                return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
            }

            if(tokenDescription != null) { //a user updated a token's description
                aoUserApiTokenRecordToBeUpdated.setDescription(tokenDescription);
            } else { //user didn't provide a description - we are just updating the last accessed time
                aoUserApiTokenRecordToBeUpdated.setLastAccessed(System.currentTimeMillis());
            }
            // ActiveObjects setters only change the entity in memory; save() writes them to the
            // row inside this transaction.
            aoUserApiTokenRecordToBeUpdated.save();
            return Response.noContent().build();
        });
    }

    /**
     * Returns true only when a row was actually deleted. A null config returns false before any
     * database access, because the on-behalf permission check needs it.
     */
    boolean deleteUserApiTokenRecordById(int tokenId, String executionerUserKey, final ApiTokenAuthenticationConfiguration config) {
        if (null == config) {
            logger.error("Configuration could not be loaded, exiting");
            return false;
        }
        return activeObjects.executeInTransaction(() -> {
            final AoUserApiTokenRecord aoUserApiTokenRecord = getUserToken(tokenId);
            if (aoUserApiTokenRecord == null) {
                logger.debug("Token {} not found, can't delete it.", tokenId);
                return false;
            }
            final String tokenOwnerUserKey = aoUserApiTokenRecord.getUserKey();
            // Owners may always delete their own tokens. Anyone else needs the on-behalf
            // permission, which is only checked when the keys differ.
            if (!tokenOwnerUserKey.equals(executionerUserKey) && !apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(new UserKey(executionerUserKey), config)) {
                logger.debug("Token {} of userKey {} does not belong to userKey {} who tried executing the delete  operation and doesn't have permissions to delete tokens of other users. Not deleting the token.", tokenId, tokenOwnerUserKey, executionerUserKey);
                return false;
            }
            activeObjects.delete(aoUserApiTokenRecord);
            logger.info("Deleted token {} for userKey {}", tokenId, tokenOwnerUserKey);
            return true;
        });
    }

    void deleteAllUserApiTokenRecords(String userKey) {
        // A single SQL delete removes every token of the user, with no per-token permission check.
        activeObjects.executeInTransaction(() -> activeObjects.deleteWithSQL(AoUserApiTokenRecord.class, WHERE_CLAUSE_USER_KEY_FILTER, userKey));
    }

    /**
     * @param createdTimeMillis creation time in millis
     * @param tokenValidityInMonths token validity in months
     * @return when token expires in ms since epoch, or 0 if token is valid forever
     */
    long getTokenValidUntilTimeMillis(final long createdTimeMillis, final int tokenValidityInMonths) {
        // A non-positive month count leaves 0, the stored marker for a token that never expires.
        long tokenValidUntilTimeMillis = 0; //0 means "it's valid forever"
        if(tokenValidityInMonths > 0) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(createdTimeMillis);
            // Calendar uses the JVM default zone and clamps the day of month, e.g. a token created
            // on day 31 plus one month lands on day 30 of a 30-day month.
            calendar.add(Calendar.MONTH, tokenValidityInMonths);
            tokenValidUntilTimeMillis = calendar.getTime().getTime();
        }
        return tokenValidUntilTimeMillis;
    }

    long getTokenValidUntilTimeMillisForSpecificDate(String tokenExpirationDateTime) {
        // Joda parses ISO-8601 text; text without an offset is read in the JVM default zone, and
        // malformed input throws IllegalArgumentException to the caller.
        DateTime dateTime = DateTime.parse(tokenExpirationDateTime);
        return dateTime.getMillis();
    }
}
