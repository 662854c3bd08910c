package de.priritor.apitokenauth.rest;

import static de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase.replacePatternBreakingCharacters;
import static de.priritor.apitokenauth.utils.HttpUtils.asJson;

import com.atlassian.annotations.security.UnlicensedSiteAccess;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.auditlog.AuditLogService;
import de.priritor.apitokenauth.beans.PaginatedTokensByFilter;
import de.priritor.apitokenauth.beans.UserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.exceptions.EncryptionException;
import de.priritor.apitokenauth.exceptions.NoUserWithEmailFoundException;
import de.priritor.apitokenauth.model.UserApiToken;
import de.priritor.apitokenauth.permissions.TokenVerificationResult;
import de.priritor.apitokenauth.permissions.service.ApiTokenPermissionServiceInterface;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.other.ApiTokenAuthenticationService;
import de.priritor.apitokenauth.utils.EncryptionHelper;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.apitokenauth.utils.HttpUtils;
import de.priritor.apitokenauth.utils.PATCH;
import de.priritor.apitokenauth.utils.Tuple;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.bouncycastle.openpgp.PGPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

@Path("user")
@Produces("application/json")
@Named
public class UserApiTokenResource {

    private static final Logger logger = LoggerFactory.getLogger(UserApiTokenResource.class);
    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    /**
     * Carries out the token queries, record creation, updates, deletions and the expiry arithmetic
     * that the handlers call into.
     */
    private final UserApiTokenManager userApiTokenManager;
    /**
     * Used here for a single purpose, turning an e-mail address into a user key in
     * getUserKeyByEmail.
     */
    private final UserApiTokenUtils userApiTokenUtils;
    private final PlatformSpecifics platformSpecifics;
    /**
     * Supplies the per-request configuration used to cap validity and rate limits in the
     * getTokenValidityInMonth, getRateLimitBucketSize and getRateLimitBucketLifetime helpers,
     * separate from the plugin configuration fetched through apiTokenPermissionServiceInterface.
     */
    private final ApiTokenAuthenticationService apiTokenAuthenticationService;
    /**
     * Source of the plugin configuration and of the create, create-on-behalf and use permission
     * checks that gate nearly every handler.
     */
    private final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface;
    /**
     * Reads settings out of the plugin configuration (scopes, quotas, rate limits, validity) and
     * also resolves user names, invalidates sessions and answers the test endpoints.
     */
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;
    private final AuditLogService auditLogService;
    /**
     * Upper bound for the limit query parameter of both paged lists; larger requests are lowered
     * silently, so limit=200 returns at most 50 records per page.
     */
    private static final int MAX_RESULTS_PER_PAGE = 50;
    /**
     * Sentinel strings that getTokenForUserKey returns in place of a user key; callers compare the
     * result against all three before treating it as a key.
     */
    private static final String ON_BEHALF_ACTION_FORBIDDEN = "FORBIDDEN";
    private static final String ON_BEHALF_ACTION_FOR_YOURSELF_FORBIDDEN = "FORBIDDEN_TO_CREATE_FOR_YOURSELF";
    private static final String ON_BEHALF_ACTION_BAD_REQUEST = "BAD_REQUEST";
    /**
     * Error text for the 500 returned whenever getPluginConfiguration yields null.
     */
    private static final String COULD_NOT_LOAD_APP_CONFIGURATION = "Could not load app configuration";
    /**
     * The {} placeholder is filled with the caller's user name by SLF4J.
     */
    private static final String NOT_ALLOWED_TO_CREATE_TOKENS_LOG_MESSAGE = "{} tried to create an API Token for her/ himself but is not allowed to.";
    private static final String NOT_ALLOWED_LOG_MESSAGE = "{} tried to perform an API Token operation but is not allowed to.";
    /**
     * Prefix for 500 error bodies built from an exception message, shared by
     * RestError.otherException and the configuration endpoint.
     */
    private static final String EXCEPTION_DETAIL_PREFIX = "Exception: ";

    @Inject
    public UserApiTokenResource(
            final @ComponentImport ApplicationProperties applicationProperties,
            final @ComponentImport UserManager userManager,
            final UserApiTokenManager userApiTokenManager,
            final UserApiTokenUtils userApiTokenUtils, final PlatformSpecifics platformSpecifics,
            final ApiTokenAuthenticationService apiTokenAuthenticationService,
            final ApiTokenAuthSharedBase apiTokenAuthSharedBase,
            final ApiTokenPermissionServiceInterface apiTokenPermissionServiceInterface,
            final AuditLogService auditLogService) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.userApiTokenManager = userApiTokenManager;
        this.userApiTokenUtils = userApiTokenUtils;
        this.platformSpecifics = platformSpecifics;
        this.apiTokenAuthenticationService = apiTokenAuthenticationService;
        this.apiTokenPermissionServiceInterface = apiTokenPermissionServiceInterface;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
        this.auditLogService = auditLogService;
    }

    /**
     * Anonymous GET on the test endpoint. The HTTP session is invalidated before anything else;
     * only when the host product is BITBUCKET does getBitBucketTestEndPointResponse get a chance
     * to answer, and an empty answer or any other host product falls through to a 500 with a JSON
     * error.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("authTest")
    @UnrestrictedAccess
    public Response getAuthenticationTestResultGet(@Context HttpServletRequest request) throws JsonProcessingException {
        apiTokenAuthSharedBase.invalidateSession(request);
        // The host product check comes first, so on other products the test call is never made.
        if (platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET)) {
            Optional<Response> testEndPointResponse = apiTokenAuthSharedBase.getBitBucketTestEndPointResponse(request);
            if (testEndPointResponse.isPresent()){
                return testEndPointResponse.get();
            }
        }
        // Reached both on non-BITBUCKET hosts and when the test call produced no response; the
        // message names the HTTP method so the three variants can be told apart in a client.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(asJson(new RestError("Error while processing test endpoint GET request")))
                .build();
    }

    /**
     * Same flow as the GET variant, differing only in HTTP method and error text.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("authTest")
    @UnrestrictedAccess
    public Response getAuthenticationTestResultPut(@Context HttpServletRequest request) throws JsonProcessingException {
        apiTokenAuthSharedBase.invalidateSession(request);
        if (platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET)) {
            Optional<Response> testEndPointResponse = apiTokenAuthSharedBase.getBitBucketTestEndPointResponse(request);
            if (testEndPointResponse.isPresent()){
                return testEndPointResponse.get();
            }
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(asJson(new RestError("Error while processing test endpoint PUT request")))
                .build();
    }

    /**
     * Same flow as the GET variant, differing only in HTTP method and error text.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("authTest")
    @UnrestrictedAccess
    public Response getAuthenticationTestResultPost(@Context HttpServletRequest request)
            throws JsonProcessingException {
        apiTokenAuthSharedBase.invalidateSession(request);
        if (platformSpecifics.getHostProduct().equals(HostProduct.BITBUCKET)) {
            Optional<Response> testEndPointResponse = apiTokenAuthSharedBase.getBitBucketTestEndPointResponse(request);
            if (testEndPointResponse.isPresent()){
                return testEndPointResponse.get();
            }
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(asJson(new RestError("Error while processing test endpoint POST request")))
                .build();
    }

    /**
     * Looks up a user key by e-mail address; only callers holding the create-on-behalf permission
     * may use it, since they are the ones who need other users' keys.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("userKeyByEmail")
    public Response getUserKeyByEmail(@Context final HttpServletRequest request, @QueryParam("email") String email)
            throws JsonProcessingException {
        // A profile without key or user name counts as unauthenticated, the same rule every other
        // handler in this class applies.
        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        // Permission is checked before the e-mail parameter is validated, so an unauthorised
        // caller gets 403 even when the parameter is missing.
        if (!apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
            logger.error("Only users with create token on behalf permission are allowed to retrieve userkeys by email, user '{}' is not one of them.", remoteUser.getUsername());
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }

        // A missing email parameter gives 400; an empty string passes this check and goes on to
        // the lookup.
        if(email == null){
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(asJson(new RestError("Please provide an e-mail address for the email parameter")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        email = email.trim();

        String userKey;
        try {
            userKey = userApiTokenUtils.getUserKeyByEmail(email);
        } catch (NoUserWithEmailFoundException e) {
            // An unknown address yields 204 with the exception message as a JSON body instead of
            // an error status.
            return Response.status(Response.Status.NO_CONTENT)
                    .entity(asJson(new RestError(e.getMessage())))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }

        // The user key is returned as the bare string body, labelled as JSON.
        return Response.ok(userKey, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Lists tokens across users for callers with the create-on-behalf permission, one page at a
     * time. Filters are cleaned, time stamps normalised to milliseconds, a query and filter string
     * are built by the manager, then the matching count and one page of records are fetched and
     * wrapped in PaginatedTokensByFilter.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("tokensByFilter")
    public Response getUserApiTokensByFilter(@Context HttpServletRequest request,
                                             @DefaultValue("0") @QueryParam("page") int page,
                                             @DefaultValue("50") @QueryParam("limit") int limit,
                                             @QueryParam("userFilter") Set<String> userFilter,
                                             @QueryParam("descriptionFilter") String descriptionFilter,
                                             @DefaultValue("-2") @QueryParam("notValidAfter") long notValidAfterTimeStamp,
                                             @DefaultValue("E_ALL") @QueryParam("expiresDuringPreset") String expiresDuringPreset,
                                             @DefaultValue("0") @QueryParam("fromExpiresDuring") long fromExpiresDuringTimeStamp,
                                             @DefaultValue("0") @QueryParam("untilExpiresDuring") long untilExpiresDuringTimeStamp,
                                             @DefaultValue("C_ALL") @QueryParam("createdDatePreset") String createdDatePreset,
                                             @DefaultValue("0") @QueryParam("fromCreated") long fromCreatedTimeStamp,
                                             @DefaultValue("0") @QueryParam("untilCreated") long untilCreatedTimeStamp,
                                             @DefaultValue("L_ALL") @QueryParam("lastUsedPreset") String lastUsedPreset,
                                             @DefaultValue("0") @QueryParam("fromLastUsed") long fromLastUsedTimeStamp,
                                             @DefaultValue("0") @QueryParam("untilLastUsed") long untilLastUsedTimeStamp,
                                             @DefaultValue("-1") @QueryParam("tokenScope") int tokenScope,
                                             @DefaultValue("-1") @QueryParam("rateLimitBucketLifetime") int rateLimitBucketLifetime)
            throws JsonProcessingException {

        // Pattern-breaking characters are removed from every user key, the description filter and
        // the three preset names before anything else; the keys are collected back into a set, so
        // two keys that become equal after stripping collapse into one entry.
        userFilter = userFilter.stream().map(userKey -> replacePatternBreakingCharacters(userKey, "")).collect(Collectors.toSet());
        descriptionFilter = replacePatternBreakingCharacters(descriptionFilter, "");
        expiresDuringPreset = replacePatternBreakingCharacters(expiresDuringPreset, "");
        createdDatePreset = replacePatternBreakingCharacters(createdDatePreset, "");
        lastUsedPreset = replacePatternBreakingCharacters(lastUsedPreset, "");

        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        // Listing other users' tokens is gated by the same permission as creating tokens on their
        // behalf.
        if (!apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
            logger.error("{} tried to filter/ list user tokens but is not allowed to. Won't proceed.", remoteUser.getUsername());
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }

        // Negative page or limit values give 400; the cap to MAX_RESULTS_PER_PAGE happens later.
        if (page < 0 || limit < 0) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(HttpUtils.ccNoCache).build();
        }

        // The caller's time zone is passed into query building together with the presets and time
        // stamps.
        TimeZone timeZone = platformSpecifics.getUserTimeZone(remoteUser.getUserKey());

        Tuple<Query, String> queryAndFilterString;
        try {
            // Each raw time stamp passes through convertTimeStamp first, so values given in
            // seconds become milliseconds while the negative defaults, such as -2 for
            // notValidAfter, stay as they are; the returned tuple holds the query and a filter
            // string that is echoed back in the response.
            queryAndFilterString = userApiTokenManager.createQueryAndFilterString(timeZone,
                    convertTimeStamp(notValidAfterTimeStamp),
                    createdDatePreset,
                    convertTimeStamp(fromCreatedTimeStamp),
                    convertTimeStamp(untilCreatedTimeStamp),
                    lastUsedPreset,
                    convertTimeStamp(fromLastUsedTimeStamp),
                    convertTimeStamp(untilLastUsedTimeStamp),
                    expiresDuringPreset,
                    convertTimeStamp(fromExpiresDuringTimeStamp),
                    convertTimeStamp(untilExpiresDuringTimeStamp),
                    descriptionFilter,
                    userFilter,
                    tokenScope,
                    rateLimitBucketLifetime
            );
        } catch (UnsupportedEncodingException e) {
            // An encoding failure while building the filter string is reported as a 500 through
            // RestError.otherException.
            logger.error("UnsupportedEncodingException while fetching tokens for all users", e);
            return RestError.otherException(e);
        }
        try {
            // Capping happens inside the try, before the count, so page arithmetic below already
            // uses the capped value: limit=120 is treated as 50.
            limit = Math.min(limit, MAX_RESULTS_PER_PAGE);
            int totalRecords = userApiTokenManager.getUserTokensByFilterCount(queryAndFilterString.getFirst());
            // Division is done in double so the last partial page counts: 101 records at limit 50
            // gives 2.02, which Math.ceil turns into 3 pages, where integer division would have
            // given 2.
            double totalPages = ((double) totalRecords / limit);
            totalPages = Math.ceil(totalPages);
            logger.trace("Total records matching filter: {}, records per page: {}, total pages: {}",
                    totalRecords, limit, (int) totalPages);
            // Zero-based page index: page 2 with limit 50 starts at record 100.
            int offset = page * limit;
            AoUserApiTokenRecord[] aoUserApiTokenRecords = userApiTokenManager.getUserTokensByFilter(offset, limit, queryAndFilterString.getFirst());
            List<UserApiTokenRecord> userApiTokens = new ArrayList<>();
            // Every active-objects entity is copied into a UserApiTokenRecord bean, so the
            // response is built from beans rather than from database entities.
            for (AoUserApiTokenRecord aoUserApiTokenRecord : aoUserApiTokenRecords) {
                userApiTokens.add(new UserApiTokenRecord(aoUserApiTokenRecord));
            }
            logger.trace("filterString: {}", queryAndFilterString.getSecond());
            // The page object bundles total count, page count, current page, offset, effective
            // limit, the records and the filter string for building further page links.
            PaginatedTokensByFilter paginatedTokensByFilter = new PaginatedTokensByFilter(applicationProperties, totalRecords, (int) totalPages, page,
                    offset, limit, userApiTokens, queryAndFilterString.getSecond());
            Optional<String> paginatedTokensByFilterJsonString = GlobalObjectMapper
                    .serializeToJson(paginatedTokensByFilter);
            // serializeToJson reports failure as an empty Optional, which this handler turns into
            // 204 rather than an error.
            if (paginatedTokensByFilterJsonString.isPresent()) {
                return Response.ok(paginatedTokensByFilterJsonString.get(), MediaType.APPLICATION_JSON).build();
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException while fetching tokens for all users", e);
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            logger.error("Unknown while fetching tokens for all users", e);
            return RestError.otherException(e);
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("token")
    @UnlicensedSiteAccess
    public Response insertUserApiToken(@Context HttpServletRequest request, String userApiTokenJsonBody)
            throws JsonProcessingException {
        // The whole request body, including any public key, goes to the TRACE log.
        logger.trace("userApiTokenJsonBody: {}", userApiTokenJsonBody);

        // Read-only mode is checked before authentication, so even anonymous callers receive 405
        // there.
        if (platformSpecifics.isReadOnlyMode()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).cacheControl(HttpUtils.ccNoCache).build();
        }

        UserProfile remoteUserProfile = userManager.getRemoteUser(request);
        if (remoteUserProfile == null || remoteUserProfile.getUserKey() == null || remoteUserProfile.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }

        // A body that fails to deserialise into UserApiToken yields 400 before the configuration
        // is loaded.
        Optional<UserApiToken> userApiTokenOptional = GlobalObjectMapper.deserializeFromJson(userApiTokenJsonBody,
                UserApiToken.class);
        if (!userApiTokenOptional.isPresent()) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(HttpUtils.ccNoCache).build();
        }

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }

        // Resolves whose token this is; each sentinel maps to its own status and message, and any
        // other value is a real user key from here on.
        String tokenForUserKey = getTokenForUserKey(userApiTokenOptional, remoteUserProfile, "create", config);
        if(tokenForUserKey.equals(ON_BEHALF_ACTION_BAD_REQUEST)){
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(asJson(new RestError("User key was null or empty for some reason")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        } else if(tokenForUserKey.equals(ON_BEHALF_ACTION_FORBIDDEN)){
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(asJson(new RestError("You don't have permissions to create tokens for other users.")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        } else if(tokenForUserKey.equals(ON_BEHALF_ACTION_FOR_YOURSELF_FORBIDDEN)){
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(asJson(new RestError("You don't have permissions to create tokens for yourself.")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        // Remembered for the encryption rule further down, where tokens created on behalf may have
        // to be encrypted.
        boolean isTokenForExecutingUser = tokenForUserKey.equals(remoteUserProfile.getUserKey().getStringValue());

        // getTokenForUserKey checks the create permission only when the body names the caller's
        // key; when the body names no key it falls back to the caller without any check, so this
        // repeats the check for that path.
        if(tokenForUserKey.equals(remoteUserProfile.getUserKey().getStringValue()) && !apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUserProfile.getUserKey(), config)){
            logger.debug(NOT_ALLOWED_TO_CREATE_TOKENS_LOG_MESSAGE, remoteUserProfile.getUsername());
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(asJson(new RestError("You don't have permissions to create tokens for yourself.")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        // Scope rules below apply only to tokens for the caller; a token created on behalf keeps
        // the scope sent in the request.
        int tokenScope = userApiTokenOptional.get().getTokenScope();
        if(tokenForUserKey.equals(remoteUserProfile.getUserKey().getStringValue())){
            boolean isAllowedToCreateReadWriteTokens = apiTokenAuthSharedBase.isAllowedToCreateReadWriteTokens(config);
            // scope 2 is read & write, 1 is read only, 0 lets the server pick the widest allowed scope
            if(tokenScope == 2 && !isAllowedToCreateReadWriteTokens){
                return Response.status(Response.Status.FORBIDDEN)
                        .entity(asJson(new RestError("You don't have permissions to create tokens with Read & write permissions for yourself.")))
                        .cacheControl(HttpUtils.ccNoCache).build();
            }
            // Order matters: scope 0 is first lowered to 1 when read-write tokens are not allowed,
            // so the next step turns 0 into 2 only when they are; swapping the two would make 0
            // always become 2. A request with scope 1 is left unchanged by both steps.
            if(tokenScope == 0 && !isAllowedToCreateReadWriteTokens){
                tokenScope = 1;
            }
            if(tokenScope == 0){
               tokenScope = 2;
            }
        }
        // Declared before the try so the EncryptionException handler can delete the record; it
        // stays null until the record exists, which deleteTokenThatCouldNotBeEncrypted relies on.
        String tokenRecordId = null;
        // A null user name means the resolved key belongs to no user; this is checked before the
        // quota and before any record is written.
        String userName = apiTokenAuthSharedBase.getUserName(new UserKey(tokenForUserKey));
        if(userName == null){
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(asJson(new RestError("The user key you provided does not belong to any user.")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        // A limit of zero or below turns the quota off; otherwise a user already holding as many
        // active tokens as the limit is refused, for example 5 active tokens with a limit of 5
        // gives 400.
        int maxActiveTokensPerUser = apiTokenAuthSharedBase.getMaxActiveTokensPerUser(config);
        if((maxActiveTokensPerUser > 0) && (userApiTokenManager.getActiveTokenCountForUser(tokenForUserKey) >= maxActiveTokensPerUser)){
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(asJson(new RestError("The maximum number of " +
                            maxActiveTokensPerUser + "  allowed active tokens for user " + userName + " has been reached.")))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        try {
            // Months of validity come from merging the request with the configured maximum, see
            // getTokenValidityInMonth.
            final int tokenValidityTimeInMonths = getTokenValidityInMonth(request, remoteUserProfile, userApiTokenOptional);
            String tokenExpirationDateTime = userApiTokenOptional.get().getTokenExpirationDateTime();
            long customTokenExpirationDateTimeMillis = 0;
            boolean hasCustomExpirationDate = false;
            // A blank expiration string counts as no custom date and is normalised to "" so the
            // response carries an empty string rather than null.
            if (tokenExpirationDateTime != null && !tokenExpirationDateTime.trim().isEmpty()) {
                hasCustomExpirationDate = true;
                // Yields 0 when the requested date lies beyond the default expiry, which the check
                // below turns into a 400.
                customTokenExpirationDateTimeMillis = customExpirationDateTimeMillis(tokenValidityTimeInMonths, tokenExpirationDateTime);
            } else {
                tokenExpirationDateTime = "";
            }
            // The default expiry is computed from the current time and the validity months; a
            // positive custom expiry replaces it.
            long tokenValidUntil = userApiTokenManager.getTokenValidUntilTimeMillis(System.currentTimeMillis(), tokenValidityTimeInMonths);
            if (customTokenExpirationDateTimeMillis > 0) {
                tokenValidUntil = customTokenExpirationDateTimeMillis;
            }
            // A custom date that was requested but came back as 0 is refused; the message uses the
            // singular for one month and the plural otherwise, e.g. "1 month" or "3 months".
            if (customTokenExpirationDateTimeMillis == 0 && hasCustomExpirationDate) {
                String unitString = " month";
                if (tokenValidityTimeInMonths > 1) {
                    unitString = " months";
                }
                return Response.status(Response.Status.BAD_REQUEST).entity(asJson(new RestError(
                                "The custom expiration you've provided is greater than the maximum defined by your administrator. You need to provide a date within the next "
                                        + tokenValidityTimeInMonths + unitString + ".")))
                        .cacheControl(HttpUtils.ccNoCache).build();
            }

            String sanitizedTokenDescription = sanitizeTokenDescription(userApiTokenOptional.get().getTokenDescription());
            final int rateLimitBucketSize = getRateLimitBucketSize(request, remoteUserProfile, userApiTokenOptional);
            final int rateLimitBucketLifetime = getRateLimitBucketLifetime(request, remoteUserProfile, userApiTokenOptional);
            // Allowed IP ranges are stored as JSON only when the list has entries; an empty list,
            // or a serialisation failure, leaves the column value null instead of "[]".
            final List<IpAddressWithTag> ipAddressWithTagList = userApiTokenOptional.get().getAllowedIpRanges();
            String allowedIpRangesAsJson = null;
            final Optional<String> optionalAllowedIpRanges = GlobalObjectMapper.serializeToJson(ipAddressWithTagList);
            if(!ipAddressWithTagList.isEmpty() && optionalAllowedIpRanges.isPresent()){
                allowedIpRangesAsJson = optionalAllowedIpRanges.get();
            }

            // Header value access rules follow the same rule as the IP ranges: stored as JSON only
            // when non-empty and serialisable, otherwise null.
            final List<HeaderValueAccessRule> headerValueAccessRuleList = userApiTokenOptional.get().getHeaderValueAccessRules();
            String headerValueAccessRulesAsJson = null;
            final Optional<String> optionalHeaderValueAccessRules = GlobalObjectMapper.serializeToJson(headerValueAccessRuleList);
            if(!headerValueAccessRuleList.isEmpty() && optionalHeaderValueAccessRules.isPresent()){
                headerValueAccessRulesAsJson = optionalHeaderValueAccessRules.get();
            }

            // The caller's key is recorded as creator next to the target key; the manager hands
            // back the record id and the new token joined by a semicolon.
            String secureRandomTokenAndId = userApiTokenManager.createUserApiTokenRecord(tokenForUserKey,
                    sanitizedTokenDescription, tokenValidityTimeInMonths, customTokenExpirationDateTimeMillis, tokenScope,
                    remoteUserProfile.getUserKey().getStringValue(), rateLimitBucketLifetime, rateLimitBucketSize,
                    allowedIpRangesAsJson, headerValueAccessRulesAsJson);
            // Splitting "42;abc" gives the token "abc" from index 1 and the record id "42" from
            // index 0.
            String secureRandomToken = secureRandomTokenAndId.split(";")[1];
            tokenRecordId = secureRandomTokenAndId.split(";")[0];
            String pgpPublicKey = userApiTokenOptional.get().getPublicKey() == null ? "" : userApiTokenOptional.get().getPublicKey();
            // The record already exists at this point, so a token created on behalf without a
            // public key, when encryption is mandatory, is deleted again before the 400 is sent.
            if(!isTokenForExecutingUser && pgpPublicKey.equals("") && apiTokenAuthSharedBase.isMandatoryToEncryptOnBehalfTokens(config) ){
                deleteTokenThatCouldNotBeEncrypted(tokenRecordId, tokenForUserKey, config);
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(asJson(new RestError(
                                "Please provide a valid OpenPGP public key to encrypt the token.")))
                .cacheControl(HttpUtils.ccNoCache).build();
            }

            // With a public key the response carries the encrypted form in place of the plain
            // token; this holds for the caller's own tokens too.
            if (!pgpPublicKey.isEmpty()) {
                secureRandomToken = getPgpEncryptedToken(pgpPublicKey, secureRandomToken);
            }
            // Audit attributes name the token id, description and a scope label produced by
            // getTokenScope; the expiry passed along is the final tokenValidUntil.
            final Collection<AuditAttribute> extraAttributes = new HashSet<>();
            extraAttributes.add(AuditAttribute.fromI18nKeys("Token Id", tokenRecordId).build());
            extraAttributes.add(AuditAttribute.fromI18nKeys("Token Description", sanitizedTokenDescription).build());
            extraAttributes.add(AuditAttribute.fromI18nKeys("Token Scope", apiTokenAuthSharedBase.getTokenScope(tokenScope, null)).build());
            auditLogService.storeAuditRecord(remoteUserProfile.getUsername(), tokenForUserKey, request.getRemoteAddr(), tokenValidUntil,
                    "Token Management", "Token Created", extraAttributes);
            logger.info("Created token with id {}, description {} and scope {} for userkey {}", tokenRecordId, sanitizedTokenDescription, tokenScope, tokenForUserKey);
            // The id travels as a string from the manager and is parsed back to int for the
            // response object.
            UserApiToken userApiTokenObjectForFrontEnd = new UserApiToken(Integer.parseInt(tokenRecordId), secureRandomToken,
                    sanitizedTokenDescription, tokenForUserKey, tokenValidityTimeInMonths, tokenExpirationDateTime,
                    tokenValidUntil, tokenScope, rateLimitBucketLifetime, rateLimitBucketSize, pgpPublicKey, ipAddressWithTagList, headerValueAccessRuleList);
            Optional<String> userApiTokenObjectForFrontEndJsonString = GlobalObjectMapper
                    .serializeToJson(userApiTokenObjectForFrontEnd);
            // As elsewhere, an empty serialisation result is reported as 204.
            if (userApiTokenObjectForFrontEndJsonString.isPresent()) {
                return Response.ok(userApiTokenObjectForFrontEndJsonString.get()).build();
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException while creating a token", e);
            return RestError.illegalArgument(e);
        } catch (EncryptionException e) {
            logger.error("EncryptionException while creating a token", e);
            deleteTokenThatCouldNotBeEncrypted(tokenRecordId, tokenForUserKey, config);
            return RestError.pgpEncryption(e);
        } catch (Exception e) {
            logger.error("Unknown Exception while creating a token", e);
            return RestError.otherException(e);
        }
    }

    /**
     * Removes a record whose token could not be handed out; a null id means creation never
     * happened, so there is nothing to delete. The delete runs under the target user's key.
     */
    private void deleteTokenThatCouldNotBeEncrypted(String tokenRecordId, String tokenForUserKey, ApiTokenAuthenticationConfiguration config){
        if (tokenRecordId != null){
            userApiTokenManager.deleteUserApiTokenRecordById(Integer.parseInt(tokenRecordId), tokenForUserKey, config);
        }
    }

    /**
     * Encrypts the token for the given OpenPGP public key with a trailing newline appended;
     * PGPException and IOException are rethrown as EncryptionException carrying the cause's text
     * in the message.
     */
    private String getPgpEncryptedToken(@NonNull String pgpPublicKey, @NonNull String secureRandomToken)
            throws EncryptionException {
        logger.trace("pgpPublicKey:\n\n{}\n\n", pgpPublicKey);
        try {
            return EncryptionHelper.encryptWithPgpPublicKey(pgpPublicKey,
                    (secureRandomToken + "\n"));
        } catch (PGPException | IOException encryptionException) {
            throw new EncryptionException(
                    "Could not encrypt token with the OpenPGP public key you provided: " + encryptionException);
        }
    }

    /**
     * Lists the caller's own tokens page by page; there is no configuration load and no permission
     * check, only authentication. notValidAfter defaults to -1, and values below -1 are rejected
     * with 400.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("token")
    public Response getUserApiTokens(@Context HttpServletRequest request,
                                     @DefaultValue("0") @QueryParam("page") int page,
                                     @DefaultValue("50") @QueryParam("limit") int limit,
                                     @DefaultValue("-1") @QueryParam("notValidAfter") long notValidAfterMillis)
            throws JsonProcessingException {
        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        if (page < 0 || limit < 0) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(HttpUtils.ccNoCache).build();
        }
        if (notValidAfterMillis < -1) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(HttpUtils.ccNoCache).build();
        }
        try {
            // Same cap and page arithmetic as the filtered list: 7 records at limit 5 give 1.4,
            // rounded up to 2 pages, and page 1 starts at offset 5.
            limit = Math.min(limit, MAX_RESULTS_PER_PAGE);
            int totalRecords = userApiTokenManager.getSingleUserTokensByFilterCount(notValidAfterMillis,
                    remoteUser.getUserKey().toString());
            double totalPages = ((double) totalRecords / limit);
            totalPages = Math.ceil(totalPages);
            logger.trace("Total records matching filter: {}, records per page: {}, total pages: {}",
                    totalRecords, limit, (int) totalPages);

            int offset = page * limit;
            AoUserApiTokenRecord[] aoUserApiTokenRecords = userApiTokenManager.getSingleUserTokensByFilter(offset, limit,
                    notValidAfterMillis, remoteUser.getUserKey().toString());
            List<UserApiTokenRecord> userApiTokens = new ArrayList<>();
            for (AoUserApiTokenRecord aoUserApiTokenRecord : aoUserApiTokenRecords) {
                userApiTokens.add(new UserApiTokenRecord(aoUserApiTokenRecord));
            }
            // The filter string is URL-encoded for page links, e.g. the default gives
            // "notValidAfter=-1".
            String filterString = "notValidAfter=" + encodeQueryParameter("" + notValidAfterMillis);
            PaginatedTokensByFilter paginatedTokensByFilter = new PaginatedTokensByFilter(applicationProperties, totalRecords, (int) totalPages, page,
                    offset, limit, userApiTokens, filterString);
            Optional<String> paginatedTokensByFilterJsonString = GlobalObjectMapper
                    .serializeToJson(paginatedTokensByFilter);
            if (paginatedTokensByFilterJsonString.isPresent()) {
                return Response.ok(paginatedTokensByFilterJsonString.get(), MediaType.APPLICATION_JSON).build();
            }
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException while fetching tokens", e);
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            logger.error("Unknown Exception while fetching tokens", e);
            return RestError.otherException(e);
        }
    }

    /**
     * Changes only the description of an existing token. Either the create or the create-on-behalf
     * permission admits the caller; both flags and the caller's key go to the manager, which
     * decides about ownership and builds the Response itself.
     */
    @PATCH
    @Path("token/{tokenId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateTokenDescription(@PathParam("tokenId") int tokenId, String userApiTokenJsonBody,
                                           @Context HttpServletRequest request) throws JsonProcessingException {

        if (platformSpecifics.isReadOnlyMode()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).cacheControl(HttpUtils.ccNoCache).build();
        }

        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        final boolean isAllowedToCreateTokens = apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUser.getUserKey(), config);
        final boolean isAllowedToCreateTokensOnBehalf = apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config);
        if (!isAllowedToCreateTokens && !isAllowedToCreateTokensOnBehalf) {
            logger.debug(NOT_ALLOWED_LOG_MESSAGE, remoteUser.getUsername());
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }

        Optional<UserApiToken> userApiTokenOptional = GlobalObjectMapper.deserializeFromJson(userApiTokenJsonBody,
                UserApiToken.class);
        if (!userApiTokenOptional.isPresent()) {
            return Response.status(Response.Status.BAD_REQUEST).cacheControl(HttpUtils.ccNoCache).build();
        }
        // Sanitising applies here too, so clearing a description replaces it with the dated
        // default rather than storing an empty one.
        String sanitizedTokenDescription = sanitizeTokenDescription(userApiTokenOptional.get().getTokenDescription());

        try {
            return userApiTokenManager.updateUserApiTokenRecord(tokenId, sanitizedTokenDescription,
                    remoteUser.getUserKey().getStringValue(), isAllowedToCreateTokens, isAllowedToCreateTokensOnBehalf);
        } catch (IllegalArgumentException e) {
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            return RestError.otherException(e);
        }
    }

    /**
     * Deletes a single token by id. The JSON body is optional and may name the token's user;
     * without one, or when it names no key, the target is the caller.
     */
    @DELETE
    @Path("token/{tokenId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteUserToken(@PathParam("tokenId") int tokenId, String userApiTokenJsonBody,
                                    @Context HttpServletRequest request) throws JsonProcessingException {

        if (platformSpecifics.isReadOnlyMode()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).cacheControl(HttpUtils.ccNoCache).build();
        }

        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        if (!apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUser.getUserKey(), config) && !apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
            logger.debug(NOT_ALLOWED_LOG_MESSAGE, remoteUser.getUsername());
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }
        // An empty or missing body leaves the Optional empty, and a body that fails to parse also
        // ends up empty, so both fall back to the caller in getTokenForUserKey.
        Optional<UserApiToken> userApiTokenOptional = Optional.empty();
        if(userApiTokenJsonBody != null && !userApiTokenJsonBody.isEmpty()) {
            userApiTokenOptional = GlobalObjectMapper.deserializeFromJson(userApiTokenJsonBody, UserApiToken.class);
        }
        // Delete reuses the create permissions: another user's key needs create-on-behalf, the
        // caller's own key needs create. The sentinels map to bare status codes without a message
        // body.
        String tokenForUserKey = getTokenForUserKey(userApiTokenOptional, remoteUser, "delete", config);
        if(tokenForUserKey.equals(ON_BEHALF_ACTION_BAD_REQUEST)){
            return Response.status(Response.Status.BAD_REQUEST)
                    .cacheControl(HttpUtils.ccNoCache).build();
        } else if(tokenForUserKey.equals(ON_BEHALF_ACTION_FORBIDDEN)){
            return Response.status(Response.Status.FORBIDDEN)
                    .cacheControl(HttpUtils.ccNoCache).build();
        } else if(tokenForUserKey.equals(ON_BEHALF_ACTION_FOR_YOURSELF_FORBIDDEN)){
            return Response.status(Response.Status.FORBIDDEN)
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        try {
            // The description is read before deleting, because it is needed for the audit record
            // afterwards; "n/a" stands in when no record has that id.
            AoUserApiTokenRecord userToken = userApiTokenManager.getUserToken(tokenId);
            String tokenDescription = userToken != null ? userToken.getDescription() : "n/a";
            // Deletion is requested with the caller's key and the configuration; tokenForUserKey
            // from here on only feeds the audit record.
            boolean isDeletedToken = userApiTokenManager.deleteUserApiTokenRecordById(tokenId, remoteUser.getUserKey().getStringValue(), config);
            // An audit record is written only when something was deleted; the response is 200 with
            // true or false either way.
            if(isDeletedToken){
                final Collection<AuditAttribute> extraAttributes = new HashSet<>();
                extraAttributes.add(AuditAttribute.fromI18nKeys("Token Id", String.valueOf(tokenId)).build());
                extraAttributes.add(AuditAttribute.fromI18nKeys("Token Description", tokenDescription).build());
                auditLogService.storeAuditRecord(remoteUser.getUsername(), tokenForUserKey, request.getRemoteAddr(), 0,
                        "Token Management", "Token Deleted", extraAttributes);
            }
            return Response.ok(isDeletedToken).build();
        } catch (IllegalArgumentException e) {
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            return RestError.otherException(e);
        }
    }

    private String getTokenForUserKey(Optional<UserApiToken> userApiTokenOptional,
                                      UserProfile remoteUser, String operationType, final ApiTokenAuthenticationConfiguration config){
        String tokenForUserKey = "";
        if(userApiTokenOptional.isPresent()){
            if(userApiTokenOptional.get() != null && userApiTokenOptional.get().getTokenForUserKey() != null) {
                if(userApiTokenOptional.get().getTokenForUserKey() != null && !userApiTokenOptional.get().getTokenForUserKey().trim().equals("")){
                    tokenForUserKey = userApiTokenOptional.get().getTokenForUserKey().trim();
                    if(!remoteUser.getUserKey().getStringValue().equals(tokenForUserKey) &&  !apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
                        logger.error("{} tried to {} a token for user with key {} but is not allowed to. Won't do.",
                                remoteUser.getUsername(), operationType, tokenForUserKey);
                        return ON_BEHALF_ACTION_FORBIDDEN;
                    }
                    if(remoteUser.getUserKey().getStringValue().equals(tokenForUserKey) && !apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUser.getUserKey(), config)){
                        logger.error("{} tried to {} a token for him/ herself with the create token on behalf permission  but is not allowed to create tokens for him/ herself. Won't do.",
                                remoteUser.getUsername(), operationType);
                        return ON_BEHALF_ACTION_FOR_YOURSELF_FORBIDDEN;
                    }
                } else {
                    return ON_BEHALF_ACTION_BAD_REQUEST;
                }
            } else {
                tokenForUserKey = remoteUser.getUserKey().getStringValue();
            }
        } else {
            tokenForUserKey = remoteUser.getUserKey().getStringValue();
        }
        return tokenForUserKey;
    }

    /**
     * Deletes every token of the given user key. A key other than the caller's needs the
     * create-on-behalf permission, and every caller additionally needs the plain create
     * permission, so a user holding only create-on-behalf gets 403 here even for another user's
     * key.
     */
    @DELETE
    @Path("token/deleteAllFor/{userKey}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAllTokensForUserKey(@PathParam("userKey") String userKey, @Context HttpServletRequest request)
            throws JsonProcessingException {

        if (platformSpecifics.isReadOnlyMode()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).cacheControl(HttpUtils.ccNoCache).build();
        }

        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        if (!userKey.equals(remoteUser.getUserKey().getStringValue()) &&  !apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
            logger.error("{} tried to delete tokens for user with key {} but is not allowed to. Won't do.",
                    remoteUser.getUsername(), userKey);
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }

        if (!apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUser.getUserKey(), config)) {
            logger.debug(NOT_ALLOWED_LOG_MESSAGE, remoteUser.getUsername());
            return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
        }

        try {
            // All records go first, then the audit record with -1 as the expiry value and no extra
            // attributes; success is 204 with no body.
            userApiTokenManager.deleteAllUserApiTokenRecords(userKey);
            final Collection<AuditAttribute> extraAttributes = new HashSet<>();
            auditLogService.storeAuditRecord(remoteUser.getUsername(), userKey, request.getRemoteAddr(), -1,
                    "Token Management", "All Tokens For User Deleted", extraAttributes);
            return Response.status(Response.Status.NO_CONTENT).cacheControl(HttpUtils.ccNoCache).build();
        } catch (IllegalArgumentException e) {
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            return RestError.otherException(e);
        }
    }

    /**
     * Returns the selection lists and front-end state derived from the current configuration and
     * the caller's permissions, wrapped in MostUpToDateConfiguration.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("configuration")
    public Response getUserPermissions(@Context HttpServletRequest request)
            throws JsonProcessingException {
        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }

        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        SelectionLists selectionLists;
        // A configuration load failure while building the lists is returned as 500 with the
        // "Exception: " prefix.
        try {
            selectionLists = new SelectionLists(apiTokenAuthSharedBase.getExpiryForNewTokens(config),
                    apiTokenAuthSharedBase.getTokenScopes(config),
                    apiTokenAuthSharedBase.getRateLimitBucketLifetimeTokenManagerTab(config));
        } catch (ConfigurationLoadFailedException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(asJson(new RestError(EXCEPTION_DETAIL_PREFIX + e.getMessage()))).build();
        }

        // Only the isAllowedToUseTokens flag of this result is read below.
        final TokenVerificationResult tokenVerificationResult = apiTokenPermissionServiceInterface.isAllowedToUseTokens(remoteUser.getUserKey(), null, null, null, 0,true);

        // Argument order must match the FrontendState constructor; both description fields receive
        // the same default description and both validity fields the same month count.
        FrontendState frontendState = new FrontendState(
                apiTokenPermissionServiceInterface.isAllowedToCreateTokens(remoteUser.getUserKey(), config),
                apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config),
                tokenVerificationResult.isAllowedToUseTokens(),
                apiTokenAuthSharedBase.isAllowedToCreateReadWriteTokens(config),
                apiTokenAuthSharedBase.isRateLimitingEnabled(config),
                apiTokenAuthSharedBase.getDefaultTokenDescription(),
                apiTokenAuthSharedBase.getDefaultTokenDescription(),
                apiTokenAuthSharedBase.getTokenValidityInMonths(config),
                apiTokenAuthSharedBase.getTokenValidityInMonths(config),
                apiTokenAuthSharedBase.getRateLimitBucketLifetimeLabel(config),
                apiTokenAuthSharedBase.getRateLimitBucketLifetimeInMinutes(config),
                apiTokenAuthSharedBase.getRateLimitBucketSize(config)
        );
        MostUpToDateConfiguration mostUpToDateConfiguration = new MostUpToDateConfiguration(
                selectionLists, frontendState);
        // Jackson names properties after the getters, so the body is an object with
        // "selectionLists" and "frontendState" keys.
        return Response.status(Response.Status.OK).entity(asJson(mostUpToDateConfiguration)).build();
    }
    
    /**
     * Returns one token's stored details. The caller must own the token or hold the
     * create-on-behalf permission; an unknown id and a failed serialisation both give 404.
     */
    @GET
    @Path("tokenDetails/{tokenId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTokenDetails(@PathParam("tokenId") int tokenId, @Context HttpServletRequest request)
            throws JsonProcessingException {

        if (platformSpecifics.isReadOnlyMode()) {
            return Response.status(Response.Status.METHOD_NOT_ALLOWED).cacheControl(HttpUtils.ccNoCache).build();
        }

        UserProfile remoteUser = userManager.getRemoteUser(request);
        if (remoteUser == null || remoteUser.getUserKey() == null || remoteUser.getUsername() == null) {
            return Response.status(Response.Status.UNAUTHORIZED).cacheControl(HttpUtils.ccNoCache).build();
        }
        final ApiTokenAuthenticationConfiguration config = apiTokenPermissionServiceInterface.getPluginConfiguration();
        if(config == null ){
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(asJson(new RestError(COULD_NOT_LOAD_APP_CONFIGURATION)))
                    .cacheControl(HttpUtils.ccNoCache).build();
        }
        try {
            AoUserApiTokenRecord aoUserApiTokenRecord = userApiTokenManager.getUserToken(tokenId);
            // The existence check comes before the ownership check, so callers learn that an id
            // exists only through 404 versus 403.
            if(aoUserApiTokenRecord == null){
                return Response.status(Response.Status.NOT_FOUND).cacheControl(HttpUtils.ccNoCache).build();
            }
            if (!aoUserApiTokenRecord.getUserKey().equals(remoteUser.getUserKey().getStringValue()) &&  !apiTokenPermissionServiceInterface.isAllowedToCreateTokensOnBehalf(remoteUser.getUserKey(), config)) {
                logger.error("{} tried to view details of a token for user with key {} but is not allowed to.",
                        remoteUser.getUsername(), aoUserApiTokenRecord.getUserKey());
                return Response.status(Response.Status.FORBIDDEN).cacheControl(HttpUtils.ccNoCache).build();
            }
            UserApiTokenRecord userApiTokenRecord = new UserApiTokenRecord(aoUserApiTokenRecord);
            Optional<String> tokenDetails = GlobalObjectMapper.serializeToJson(userApiTokenRecord);
            if(tokenDetails.isPresent()){
                return Response.ok(tokenDetails.get(), MediaType.APPLICATION_JSON).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(HttpUtils.ccNoCache).build();
            }
        } catch (IllegalArgumentException e) {
            return RestError.illegalArgument(e);
        } catch (Exception e) {
            return RestError.otherException(e);
        }
    }
    
    /**
     * Returns the description to store: null or blank becomes "API Token from " plus today's date
     * as yyyy-MM-dd in the JVM's default time zone; anything else is trimmed and then cut to 255
     * characters, so a 300-character text keeps its first 255.
     */
    private String sanitizeTokenDescription(String originalTokenDescription) {
        String sanitizedTokenDescription;
        if (originalTokenDescription == null || originalTokenDescription.trim().equals("")) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            sanitizedTokenDescription = "API Token from " + dateFormat.format(new Date());
        } else {
            sanitizedTokenDescription = originalTokenDescription.trim();
            if (sanitizedTokenDescription.length() > 255) {
                sanitizedTokenDescription = sanitizedTokenDescription.substring(0, 255);
            }
        }
        return sanitizedTokenDescription;
    }

    /**
     * Turns a requested expiration into epoch millis, or 0 when none is given or the date lies
     * past the default expiry for the given months. If the default expiry comes back as 0 the
     * comparison is skipped and the requested date is taken as is; with a 3-month validity, a date
     * two months out is kept and a date five months out yields 0.
     */
    public long customExpirationDateTimeMillis(int tokenValidityInMonths, String tokenExpirationDateTime) {
        if (tokenExpirationDateTime != null && !tokenExpirationDateTime.isEmpty()) {
            long tokenValidUntilTimeMillisByDefault = userApiTokenManager
                    .getTokenValidUntilTimeMillis(System.currentTimeMillis(),
                            tokenValidityInMonths);
            long tokenValidUntilTimeMillisBySpecificDate = userApiTokenManager
                    .getTokenValidUntilTimeMillisForSpecificDate(tokenExpirationDateTime);
            if (tokenValidUntilTimeMillisBySpecificDate > tokenValidUntilTimeMillisByDefault
                    && tokenValidUntilTimeMillisByDefault != 0) {
                return 0;
            }
            return tokenValidUntilTimeMillisBySpecificDate;
        }
        return 0;
    }

    /**
     * Merges requested and configured validity: a zero on one side defers to the other, otherwise
     * the smaller wins. Configured 12 and requested 0 gives 12, configured 0 and requested 6 gives
     * 6, configured 12 and requested 6 gives 6, configured 6 and requested 12 gives 6, and both 0
     * gives 0.
     */
    private int getTokenValidityInMonth(HttpServletRequest httpServletRequest, UserProfile userProfile,
                                        Optional<UserApiToken> userApiTokenOptional) {
        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = apiTokenAuthenticationService
                .getConfiguration(httpServletRequest, userProfile, "");
        int tokenValidityInMonth = apiTokenAuthenticationConfiguration.getTokenValidityInMonth();
        // Without a parsed request the configured value is used directly.
        if (!userApiTokenOptional.isPresent()) {
            return tokenValidityInMonth;
        }
        if (tokenValidityInMonth > 0 && userApiTokenOptional.get().getTokenValidityTimeInMonths() == 0) {
            return tokenValidityInMonth;
        } else if (tokenValidityInMonth == 0 && userApiTokenOptional.get().getTokenValidityTimeInMonths() > 0) {
            return userApiTokenOptional.get().getTokenValidityTimeInMonths();
        } else {
            return Math.min(userApiTokenOptional.get().getTokenValidityTimeInMonths(), tokenValidityInMonth);
        }
    }

    /**
     * Bucket size for a new token: 0 when rate limiting is off; otherwise the configured size caps
     * the request. Configured 100 with requested 0 gives 100, requested 40 gives 40 and requested
     * 200 gives 100; unlike validity, a configured 0 stays 0, since min(0, 40) is 0.
     */
    private int getRateLimitBucketSize(HttpServletRequest httpServletRequest, UserProfile userProfile, Optional<UserApiToken> userApiTokenOptional) {
        int rateLimitBucketSize = 0;
        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = apiTokenAuthenticationService
                .getConfiguration(httpServletRequest, userProfile, "");
        if (!apiTokenAuthenticationConfiguration.getIsRateLimitingEnabled()) {
            return rateLimitBucketSize;
        }
        rateLimitBucketSize = apiTokenAuthenticationConfiguration.getRateLimitBucketSize();
        if (!userApiTokenOptional.isPresent()) {
            return rateLimitBucketSize;
        }
        if (rateLimitBucketSize > 0 && userApiTokenOptional.get().getRateLimitBucketSize() <= 0) {
            return rateLimitBucketSize;
        } else {
            return Math.min(rateLimitBucketSize, userApiTokenOptional.get().getRateLimitBucketSize());
        }
    }

    /**
     * Bucket lifetime follows the same rules as getRateLimitBucketSize: 0 when rate limiting is
     * off, the configured value when the request gives none, else the smaller of the two.
     */
    private int getRateLimitBucketLifetime(HttpServletRequest httpServletRequest, UserProfile userProfile,
                                           Optional<UserApiToken> userApiTokenOptional) {
        int rateLimitBucketLifetime = 0;
        final ApiTokenAuthenticationConfiguration apiTokenAuthenticationConfiguration = apiTokenAuthenticationService
                .getConfiguration(httpServletRequest, userProfile, "");
        if (!apiTokenAuthenticationConfiguration.getIsRateLimitingEnabled()) {
            return rateLimitBucketLifetime;
        }
        rateLimitBucketLifetime = apiTokenAuthenticationConfiguration.getRateLimitBucketLifetime();
        if (!userApiTokenOptional.isPresent()) {
            return rateLimitBucketLifetime;
        }
        if (rateLimitBucketLifetime > 0 && userApiTokenOptional.get().getRateLimitBucketLifetime() <= 0) {
            return rateLimitBucketLifetime;
        } else {
            return Math.min(rateLimitBucketLifetime, userApiTokenOptional.get().getRateLimitBucketLifetime());
        }
    }

    /**
     * Non-negative time stamps with at most 10 digits are taken as seconds and converted to milliseconds;
     * all other values are returned unchanged.
     */
    private long convertTimeStamp(long originalTimeStamp){
        if(originalTimeStamp < 0){
            return originalTimeStamp;
        }
        // The digit count decides the unit. 1700000000 has 10 digits and becomes 1700000000000,
        // while 1700000000000 has 13 digits and is kept as millis. 0 stays 0.
        if(String.valueOf(originalTimeStamp).length() <= 10){
            return TimeUnit.SECONDS.toMillis(originalTimeStamp);
        }
        return originalTimeStamp;
    }

    /**
     * UTF-8 form encoding as done by URLEncoder, so a space becomes "+" and "-1" stays "-1".
     */
    static String encodeQueryParameter(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
    }

    /**
     * Bean of permission flags and defaults for new tokens, serialised through its getters; the
     * twelve constructor parameters are positional, so swapping two int arguments in
     * getUserPermissions, such as the lifetime in minutes and the bucket size, would still
     * compile.
     */
    private static class FrontendState {
        private boolean isAllowedToCreateTokens;
        private boolean isAllowedToCreateTokensOnBehalf;
        private boolean isAllowedToUseTokens;
        private boolean isAllowedToCreateReadWriteTokens;
        private boolean isRateLimitingEnabled;
        /**
         * Both description fields are filled with the same default description by
         * getUserPermissions.
         */
        private String newApiTokenDescription;
        private String newApiTokenTokenManagerDescription;
        /**
         * Both validity fields receive the same configured month count in getUserPermissions.
         */
        private int newApiTokenValidityTimeInMonths;
        private int newApiTokenTokenManagerValidityTimeInMonths;
        /**
         * Display label for the configured rate limit bucket lifetime, sent next to its value in
         * minutes.
         */
        private String newApiTokenRateLimitBucketLifetimeLabel;
        private int newApiTokenRateLimitBucketLifetimeInMinutes;
        private int newApiTokenRateLimitBucketSize;

        @JsonCreator
        FrontendState(@JsonProperty("isAllowedToCreateTokens") boolean isAllowedToCreateTokens,
                @JsonProperty("isAllowedToCreateTokensOnBehalf") boolean isAllowedToCreateTokensOnBehalf,
                @JsonProperty("isAllowedToUseTokens") boolean isAllowedToUseTokens,
                @JsonProperty("isAllowedToCreateReadWriteTokens") boolean isAllowedToCreateReadWriteTokens,
                @JsonProperty("isRateLimitingEnabled") boolean isRateLimitingEnabled,
                @JsonProperty("newApiTokenDescription") String newApiTokenDescription,
                @JsonProperty("newApiTokenTokenManagerDescription") String newApiTokenTokenManagerDescription,
                @JsonProperty("newApiTokenValidityTimeInMonths") int newApiTokenValidityTimeInMonths,
                @JsonProperty("newApiTokenTokenManagerValidityTimeInMonths") int newApiTokenTokenManagerValidityTimeInMonths,
                @JsonProperty("newApiTokenRateLimitBucketLifetimeLabel") String newApiTokenRateLimitBucketLifetimeLabel,
                @JsonProperty("newApiTokenRateLimitBucketLifetimeInMinutes") int newApiTokenRateLimitBucketLifetimeInMinutes,
                @JsonProperty("newApiTokenRateLimitBucketSize") int newApiTokenRateLimitBucketSize) {
            this.isAllowedToCreateTokens = isAllowedToCreateTokens;
            this.isAllowedToCreateTokensOnBehalf = isAllowedToCreateTokensOnBehalf;
            this.isAllowedToUseTokens = isAllowedToUseTokens;
            this.isAllowedToCreateReadWriteTokens = isAllowedToCreateReadWriteTokens;
            this.isRateLimitingEnabled = isRateLimitingEnabled;
            this.newApiTokenDescription = newApiTokenDescription;
            this.newApiTokenTokenManagerDescription = newApiTokenTokenManagerDescription;
            this.newApiTokenValidityTimeInMonths = newApiTokenValidityTimeInMonths;
            this.newApiTokenTokenManagerValidityTimeInMonths = newApiTokenTokenManagerValidityTimeInMonths;
            this.newApiTokenRateLimitBucketLifetimeLabel = newApiTokenRateLimitBucketLifetimeLabel;
            this.newApiTokenRateLimitBucketLifetimeInMinutes = newApiTokenRateLimitBucketLifetimeInMinutes;
            this.newApiTokenRateLimitBucketSize = newApiTokenRateLimitBucketSize;
        }

        public boolean getIsAllowedToCreateTokens() {
            return isAllowedToCreateTokens;
        }

        public void setIsAllowedToCreateTokens(boolean allowedToCreateTokens) {
            isAllowedToCreateTokens = allowedToCreateTokens;
        }

        public boolean getIsAllowedToCreateTokensOnBehalf() {
            return isAllowedToCreateTokensOnBehalf;
        }

        public void setIsAllowedToCreateTokensOnBehalf(boolean allowedToCreateTokensOnBehalf) {
            isAllowedToCreateTokensOnBehalf = allowedToCreateTokensOnBehalf;
        }

        public boolean getIsAllowedToUseTokens() {
            return isAllowedToUseTokens;
        }

        public boolean getIsAllowedToCreateReadWriteTokens() {
            return isAllowedToCreateReadWriteTokens;
        }

        public void setIsAllowedToCreateReadWriteTokens(boolean isAllowedToCreateReadWriteTokens) {
            this.isAllowedToCreateReadWriteTokens = isAllowedToCreateReadWriteTokens;
        }

        public void setIsAllowedToUseTokens(boolean allowedToUseTokens) {
            isAllowedToUseTokens = allowedToUseTokens;
        }

        public boolean getIsRateLimitingEnabled() {
            return isRateLimitingEnabled;
        }

        public void setIsRateLimitingEnabled(boolean rateLimitingEnabled) {
            isRateLimitingEnabled = rateLimitingEnabled;
        }

        public String getNewApiTokenDescription() {
            return newApiTokenDescription;
        }

        public void setNewApiTokenDescription(String newApiTokenDescription) {
            this.newApiTokenDescription = newApiTokenDescription;
        }

        public String getNewApiTokenTokenManagerDescription() {
            return newApiTokenTokenManagerDescription;
        }

        public void setNewApiTokenTokenManagerDescription(String newApiTokenTokenManagerDescription) {
            this.newApiTokenTokenManagerDescription = newApiTokenTokenManagerDescription;
        }

        public int getNewApiTokenValidityTimeInMonths() {
            return newApiTokenValidityTimeInMonths;
        }

        public void setNewApiTokenValidityTimeInMonths(int newApiTokenValidityTimeInMonths) {
            this.newApiTokenValidityTimeInMonths = newApiTokenValidityTimeInMonths;
        }

        public int getNewApiTokenTokenManagerValidityTimeInMonths() {
            return newApiTokenTokenManagerValidityTimeInMonths;
        }

        public void setNewApiTokenTokenManagerValidityTimeInMonths(int newApiTokenTokenManagerValidityTimeInMonths) {
            this.newApiTokenTokenManagerValidityTimeInMonths = newApiTokenTokenManagerValidityTimeInMonths;
        }

        public String getNewApiTokenRateLimitBucketLifetimeLabel() {
            return newApiTokenRateLimitBucketLifetimeLabel;
        }

        public void setNewApiTokenRateLimitBucketLifetimeLabel(String newApiTokenRateLimitBucketLifetimeLabel) {
            this.newApiTokenRateLimitBucketLifetimeLabel = newApiTokenRateLimitBucketLifetimeLabel;
        }

        public int getNewApiTokenRateLimitBucketLifetimeInMinutes() {
            return newApiTokenRateLimitBucketLifetimeInMinutes;
        }

        public void setNewApiTokenRateLimitBucketLifetimeInMinutes(int newApiTokenRateLimitBucketLifetimeInMinutes) {
            this.newApiTokenRateLimitBucketLifetimeInMinutes = newApiTokenRateLimitBucketLifetimeInMinutes;
        }

        public int getNewApiTokenRateLimitBucketSize() {
            return newApiTokenRateLimitBucketSize;
        }

        public void setNewApiTokenRateLimitBucketSize(int newApiTokenRateLimitBucketSize) {
            this.newApiTokenRateLimitBucketSize = newApiTokenRateLimitBucketSize;
        }
    }

    /**
     * Top-level object of the configuration response, holding the selection lists and the
     * front-end state; both references are fixed at construction.
     */
    @JsonAutoDetect
    private static class MostUpToDateConfiguration {

        private final SelectionLists selectionLists;
        private final FrontendState frontendState;

        public SelectionLists getSelectionLists() {
            return selectionLists;
        }

        public FrontendState getFrontendState() {
            return frontendState;
        }

        @JsonCreator
        MostUpToDateConfiguration(@JsonProperty("selectionLists") SelectionLists selectionLists,
                @JsonProperty("frontendState") FrontendState currentFrontendState) {
            this.selectionLists = selectionLists;
            this.frontendState = currentFrontendState;
        }

    }

    /**
     * Holds the three option lists for the front end; the fields are typed Object, so whatever the
     * shared base returns is serialised as it is.
     */
    private static class SelectionLists {
        private Object expiryForNewTokens;
        private Object tokenScopes;
        private Object rateLimitBucketLifetimeForNewTokens;

        public Object getExpiryForNewTokens() {
            return expiryForNewTokens;
        }

        public Object getTokenScopes() {
            return tokenScopes;
        }

        public Object getRateLimitBucketLifetimeForNewTokens() {
            return rateLimitBucketLifetimeForNewTokens;
        }

        public void setRateLimitBucketLifetimeForNewTokens(Object rateLimitBucketLifetimeForNewTokens) {
            this.rateLimitBucketLifetimeForNewTokens = rateLimitBucketLifetimeForNewTokens;
        }

        public void setExpiryForNewTokens(Object expirationSelectList) {
            this.expiryForNewTokens = expirationSelectList;
        }

        public void setTokenScopes(Object tokenScopes) {
            this.tokenScopes = tokenScopes;
        }

        /**
         * Parameter order is expiry list, scopes, then bucket lifetimes, matching the call in
         * getUserPermissions.
         */
        @JsonCreator
        SelectionLists(@JsonProperty("selectionLists") Object expirationSelectList, Object tokenScopes, Object rateLimitBucketLifetimeForNewTokens) {
            this.expiryForNewTokens = expirationSelectList;
            this.tokenScopes = tokenScopes;
            this.rateLimitBucketLifetimeForNewTokens = rateLimitBucketLifetimeForNewTokens;
        }

    }

    /**
     * JSON error body with a single "errorMessage" property, e.g. {"errorMessage":"Could not load
     * app configuration"}; the static helpers below build the common error responses.
     */
    @JsonAutoDetect
    static class RestError {

        String errorMessage;

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @JsonCreator
        RestError(@JsonProperty("errorMessage") String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * 400 with the message prefixed by "Illegal argument: ", e.g. "bad id" becomes "Illegal
         * argument: bad id".
         */
        static Response illegalArgument(IllegalArgumentException e) throws JsonProcessingException {
            return Response.status(Response.Status.BAD_REQUEST).entity(asJson(new RestError("Illegal argument: " + e.getMessage()))).build();
        }

        /**
         * Encryption failures are answered with 400 and the same "Illegal argument: " prefix as
         * illegal arguments.
         */
        static Response pgpEncryption(EncryptionException e) throws JsonProcessingException {
            return Response.status(Response.Status.BAD_REQUEST).entity(asJson(new RestError("Illegal argument: " + e.getMessage()))).build();
        }

        /**
         * 500 with the "Exception: " prefix; a null exception message comes out as "Exception:
         * null" through string concatenation.
         */
        static Response otherException(Exception e) throws JsonProcessingException {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(asJson(new RestError(EXCEPTION_DETAIL_PREFIX + e.getMessage()))).build();
        }


    }

}
