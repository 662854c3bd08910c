/*
 * Enforces a per-token request quota that refills to full after a lifetime given in minutes. Each
 * bucket lives in an in-memory concurrent map keyed by user key and token id, created either from
 * a stored token record or, on a request's first miss, from the sizes passed with that request.
 * processRateLimitedRequest takes one unit per call, sets quota headers and answers 429 once a
 * bucket drops below zero. Enabling the plugin schedules a job that runs every minute, starting 30
 * seconds later, and refills expired buckets unless an enforced license check fails or rate
 * limiting is off. Requests and the refill scan synchronize on the same bucket object.
 */
package de.priritor.apitokenauth.platform.auth;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.apitokenauth.ao.AoUserApiTokenRecord;
import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HostProduct;
import de.priritor.apitokenauth.config.plugin.events.PluginEnabledEventListener;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.scheduler.SchedulerManager;
import de.priritor.apitokenauth.scheduler.SchedulerManagerJob;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Period;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@ExportAsService({ApiTokenRateLimiter.class})
public class ApiTokenRateLimiter extends PluginEnabledEventListener implements SchedulerManagerJob {
	private static final Logger logger = LoggerFactory.getLogger( ApiTokenRateLimiter.class );

	/**
	 * This concurrent map contains the rate limit bucket state of each token.
	 * Keys are: user key + "-" + token id
	 */
	private final ConcurrentMap<String, TokenBucketPreferences> tokenBuckets = new ConcurrentHashMap<>();
	private final SchedulerManager schedulerManager;
	// 60,000 ms between refill scans, so an exhausted bucket can stay empty for up to about a
	// minute past its lifetime.
	private static final long BUCKET_SCAN_SCHEDULE_INTERVAL = TimeUnit.MINUTES.toMillis( 1 );

	/**
	 * Handle to cancel the scheduler job
	 */
	private final CancelHandle cancelHandle = CancelHandle.create();

	private final LicenseChecker licenseChecker;
	private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;
	private final PlatformSpecifics platformSpecifics;

	// Request attribute name, set to "yes" only after this class has itself written the JSON 429
	// body, which never happens on Bitbucket.
	public static final String SENT_RESPONSE = ApiTokenRateLimiter.class.getName() + "_sent_rate_limit_response";
	private static final String JOB_NAME_PREFIX = "apiTokenRateLimitResetJob";

	// These three headers are set on every processed request, allowed or denied: milliseconds
	// until refill, full bucket size, and units left clamped at zero.
	public static final String RL_UNTIL_RESET_HEADER = "ATA-MILLIS-UNTIL-RL-RESET";
	public static final String RL_TOTAL_REQUESTS_HEADER = "ATA-RL-TOTAL";
	public static final String RL_REMAINING_REQUESTS_HEADER = "ATA-RL-REMAINING";
	public static final String RL_HIT_RATE_LIMIT_MESSAGE = "You've exceeded the rate limit for your token";

	@Inject
	public ApiTokenRateLimiter( @ComponentImport final EventPublisher eventPublisher,
								final SchedulerManager schedulerManager,
								final LicenseChecker licenseChecker,
								final ApiTokenAuthSharedBase apiTokenAuthSharedBase,
								final PlatformSpecifics platformSpecifics ) {
		super( eventPublisher );
		this.schedulerManager = schedulerManager;
		this.licenseChecker = licenseChecker;
		this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
		this.platformSpecifics = platformSpecifics;
	}

	// Refills a bucket to full size once now >= lastModified + lifetime, restarting its window at
	// the current time. Example: lifetime 5 minutes gives 300,000 ms, so a bucket last modified at
	// T is refilled by the first scan at or after T + 300,000. ConcurrentHashMap iteration is
	// weakly consistent, so buckets added during a scan may or may not be visited.
	public void resetTokenBuckets() {
		for ( final Map.Entry<String, TokenBucketPreferences> entry : tokenBuckets.entrySet() ) {
			final String key = entry.getKey();

			final TokenBucketPreferences tokenBucketPreferences = tokenBuckets.get( key );
			final int lifeTimeInMinutes = tokenBucketPreferences.getRateLimitBucketLifetime();
			// The final factor is a long literal, so the millisecond product is computed in long
			// arithmetic.
			final long lifeTimeMillis = lifeTimeInMinutes * 60 * 1000L;
			logger.trace( "token {} - bucketSize: {}, currentBucketSize: {}, bucketLifeTime: {}, lastModified: {}, currentMillis: {}, lastModified + lifeTimeMillis = {}",
					key,
					tokenBucketPreferences.getRateLimitBucketSize(),
					tokenBucketPreferences.getCurrentRateLimitBucketSize(),
					tokenBucketPreferences.getRateLimitBucketLifetime(),
					tokenBucketPreferences.getRateLimitBucketLastModified(),
					System.currentTimeMillis(),
					tokenBucketPreferences.getRateLimitBucketLastModified() + lifeTimeMillis );
			// The new window starts at the scan time, not at the moment the old window expired.
			// Windows therefore drift later by up to one scan interval.
			// Synchronized on the bucket, as the requests that take from it are.
			synchronized ( tokenBucketPreferences ) {
				if ( System.currentTimeMillis() >= tokenBucketPreferences.getRateLimitBucketLastModified() + lifeTimeMillis ) {
					tokenBucketPreferences.setRateLimitBucketLastModified( System.currentTimeMillis() );
					tokenBucketPreferences.setCurrentRateLimitBucketSize( tokenBucketPreferences.getRateLimitBucketSize() );
					tokenBuckets.put( key, tokenBucketPreferences );

					logger.trace( "reset bucket for {}", key );
				}
			}
		}
	}

	// Registers a full bucket from a stored token record; computeIfAbsent keeps any existing
	// bucket and its remaining count, so a repeat call for the same token does not refill it.
	public void addNewTokenToBucket( final AoUserApiTokenRecord aoUserApiTokenRecord ) {
		final String tokenBucketKey = aoUserApiTokenRecord.getUserKey() + "-" + aoUserApiTokenRecord.getID();
		tokenBuckets.computeIfAbsent( tokenBucketKey,
				t -> getBucketPreferences( aoUserApiTokenRecord ) );
	}

	/**
	 * Adds the token to the tokenBuckets map if it is missing, so the map can be filled while processing requests.
	 * @param userKey the key of the user the token belongs to
	 * @param tokenId the id of the token
	 * @param tokenBucketSize the size of the bucket
	 * @param tokenBucketLifeTime the lifetime of the bucket
	 * @return the TokenBucketPreferences stored in the map for the token
	 */
	public TokenBucketPreferences addMissingTokenToBucket( final String userKey, final int tokenId, final int tokenBucketSize, final int tokenBucketLifeTime ) {
		// Same key format as processRateLimitedRequest builds; computeIfAbsent makes concurrent
		// first requests for one token share a single bucket instead of each creating its own.
		final String tokenBucketKey = userKey + "-" + tokenId;
		return tokenBuckets.computeIfAbsent( tokenBucketKey,
												t -> getBucketPreferencesFromSession( tokenBucketSize, tokenBucketLifeTime ) );
	}

	// Builds a full bucket from caller-supplied values, with its window starting now.
	private TokenBucketPreferences getBucketPreferencesFromSession( final int tokenBucketSize, final int tokenBucketLifeTime ) {
		final TokenBucketPreferences tokenBucketPreferences = new TokenBucketPreferences();
		tokenBucketPreferences.setRateLimitBucketLifetime( tokenBucketLifeTime );
		tokenBucketPreferences.setRateLimitBucketSize( tokenBucketSize );
		tokenBucketPreferences.setCurrentRateLimitBucketSize( tokenBucketSize );
		tokenBucketPreferences.setRateLimitBucketLastModified( System.currentTimeMillis() );
		return tokenBucketPreferences;
	}

	// Builds a full bucket from the token record's size and lifetime, with its window starting
	// now.
	private TokenBucketPreferences getBucketPreferences( final AoUserApiTokenRecord aoUserApiTokenRecord ) {
		final TokenBucketPreferences tokenBucketPreferences = new TokenBucketPreferences();
		tokenBucketPreferences.setRateLimitBucketLifetime( aoUserApiTokenRecord.getRateLimitBucketLifetime() );
		tokenBucketPreferences.setRateLimitBucketSize( aoUserApiTokenRecord.getRateLimitBucketSize() );
		tokenBucketPreferences.setCurrentRateLimitBucketSize( aoUserApiTokenRecord.getRateLimitBucketSize() );
		tokenBucketPreferences.setRateLimitBucketLastModified( System.currentTimeMillis() );
		return tokenBucketPreferences;
	}

	// Takes one unit from the token's bucket and reports the outcome. A denied request always
	// returns the details; an allowed request returns them only on Bitbucket and otherwise returns
	// empty. Example: size 3 leaves 2, 1 and 0 for the first three requests; the fourth leaves -1
	// and is denied, with the remaining header showing 0.
	public Optional<ApiTokenRateLimitResponse> processRateLimitedRequest( final HttpServletRequest httpServletRequest,
																		  final HttpServletResponse servletResponse,
																		  final UserKey userKey, final String userName,
																		  final int tokenId,
																		  final int tokenBucketSize, final int tokenBucketLifeTime ) throws IOException {
		// Plain lookup first; only on a miss are the passed sizes used, and they take effect only
		// if no bucket for this key exists yet.
		final String bucketTokenReference = userKey.getStringValue() + "-" + tokenId;
		TokenBucketPreferences tokenBucketPreferences = tokenBuckets.get( bucketTokenReference );
		if ( tokenBucketPreferences == null ) {
			logger.trace( "No reference for token {} found, trying to add it now", tokenId );
			tokenBucketPreferences = addMissingTokenToBucket( userKey.getStringValue(), tokenId, tokenBucketSize, tokenBucketLifeTime );
		}

		if ( tokenBucketPreferences == null ) {
			logger.trace( "Still no reference for token {} found, this should normally not happen", tokenId );
			return Optional.empty();
		}

		final int rateLimitBucketLifetime = tokenBucketPreferences.getRateLimitBucketLifetime();
		final int rateLimitBucketSize = tokenBucketPreferences.getRateLimitBucketSize();
		int currentRateLimitBucketSize;
		final long rateLimitBucketLastModified;
		// Read, decrement and write are one step per bucket, so concurrent requests and the reset
		// scan do not overwrite each other.
		synchronized ( tokenBucketPreferences ) {
			currentRateLimitBucketSize = tokenBucketPreferences.getCurrentRateLimitBucketSize();
			rateLimitBucketLastModified = tokenBucketPreferences.getRateLimitBucketLastModified();

			currentRateLimitBucketSize--;
			tokenBucketPreferences.setCurrentRateLimitBucketSize( currentRateLimitBucketSize );
		}

		// Time left in the current window. A negative value means the window expired but no scan
		// has refilled it yet, which is reported as 100 ms. Example: lifetime 1 and lastModified
		// 70,000 ms ago gives 60,000 - 70,000 = -10,000, so 100.
		long millisRemainingUntilReset = rateLimitBucketLastModified + rateLimitBucketLifetime * 60 * 1000L - System.currentTimeMillis();
		if ( millisRemainingUntilReset < 0 ) {
			millisRemainingUntilReset = 100;
		}

		final String millisRemainingUntilResetAsString = String.valueOf( millisRemainingUntilReset );

		final ApiTokenRateLimitResponse apiTokenRateLimitResponse = new ApiTokenRateLimitResponse();
		// The count keeps falling below zero with each denied request; body and header show it
		// clamped at 0, while the raw value still decides the 429 below.
		apiTokenRateLimitResponse.setCurrentRequestBucketSize( Math.max( 0, currentRateLimitBucketSize ) );
		apiTokenRateLimitResponse.setRemainingMillisecondsUntilRateLimitReset( millisRemainingUntilReset );
		apiTokenRateLimitResponse.setRequestBucketSize( rateLimitBucketSize );

		servletResponse.setHeader( RL_UNTIL_RESET_HEADER, millisRemainingUntilResetAsString );
		servletResponse.setHeader( RL_TOTAL_REQUESTS_HEADER, String.valueOf( rateLimitBucketSize ) );
		servletResponse.setHeader( RL_REMAINING_REQUESTS_HEADER, String.valueOf( Math.max( 0, currentRateLimitBucketSize ) ) );

		logger.trace( "token {} with RL bucket lifetime {}, size: {}, current size: {}, last modified: {}",
				tokenId, rateLimitBucketLifetime, rateLimitBucketSize, currentRateLimitBucketSize, rateLimitBucketLastModified );

		// A count below zero means this request went past the quota of the current window.
		if ( currentRateLimitBucketSize < 0 ) {
			apiTokenRateLimitResponse.setRateLimitMessage( RL_HIT_RATE_LIMIT_MESSAGE );
			servletResponse.setStatus( 429 );
			logger.info( "User {} has been rate limited. The API token allows executing {} requests within {} minutes.", userName, rateLimitBucketSize, rateLimitBucketLifetime );

			// Outside Bitbucket the JSON body is written here and the request marked with
			// SENT_RESPONSE; on Bitbucket only status and headers are set here.
			if ( !platformSpecifics.getHostProduct().equals( HostProduct.BITBUCKET ) ) {
				servletResponse.setContentType( "application/json" );
				servletResponse.setCharacterEncoding( "UTF-8" );

				// A serialization failure becomes an IOException thrown to the caller after status
				// 429 and the headers have already been set.
				final String rateLimitResponse =
						GlobalObjectMapper.serializeToJson( apiTokenRateLimitResponse)
								.orElseThrow( () -> new IOException( "Could not gather details for rate limit response" ) );
				servletResponse.getWriter().write( rateLimitResponse );

				httpServletRequest.setAttribute( SENT_RESPONSE, "yes" );
			}
			return Optional.of( apiTokenRateLimitResponse );
		}
		else {
			// Allowed request: Bitbucket gets the details back, other hosts get empty.
			if ( platformSpecifics.getHostProduct().equals( HostProduct.BITBUCKET ) ) {
				return Optional.of( apiTokenRateLimitResponse );
			}
			else {
				return Optional.empty();
			}
		}
	}

	// Converts only the days component: P2D gives 172,800,000 ms, and the months and years
	// components are not included.
	public static long getMillisecondsFromPeriod( final Period period ) {
		return TimeUnit.DAYS.toMillis( period.getDays() );
	}

	// Registers this object as a repeating scan job through the scheduler manager's
	// post-initialization actions, every BUCKET_SCAN_SCHEDULE_INTERVAL with the first run 30
	// seconds from now.
	@Override
	protected void processPluginEnabledEvent( final PluginEnabledEvent pluginEnabledEvent ) {
		schedulerManager.addPostInitializationAction(
				Schedule.forInterval( BUCKET_SCAN_SCHEDULE_INTERVAL,
						new Date( System.currentTimeMillis() + TimeUnit.SECONDS.toMillis( 30 ) ) ),
				this, JOB_NAME_PREFIX );
	}

	// Each run is skipped only when the license is both invalid and enforced, so an unlicensed but
	// unenforced state still refills; with rate limiting disabled the buckets keep their counts.
	@Override
	public void processSchedulerJob( final JobRunnerRequest request ) {
		final LicenseStatus licenseCheck = licenseChecker.checkLicense();
		if ( !licenseCheck.isLicensed() && licenseCheck.isEnforced() ) {
			logger.debug( "license is not valid: {}", licenseCheck.getMessage() );
			return;
		}

		final ApiTokenAuthenticationConfiguration config = apiTokenAuthSharedBase.getApiTokenAuthenticationConfiguration();
		if ( config.getIsRateLimitingEnabled() ) {
			resetTokenBuckets();
		}
	}

	@Override
	public void terminate() {
		// Marks the job as cancelled; isTerminated reports this same handle.
		cancelHandle.cancel();
	}

	@Override
	public boolean isTerminated() {
		return cancelHandle.isCancelled();
	}

	@Override
	public Object getInitialResult() {
		// Uses the interface's default initial result unchanged.
		return SchedulerManagerJob.super.getInitialResult();
	}

	// Rate-limit details returned to callers and, when the limit is hit outside Bitbucket,
	// serialized as the JSON body of the 429 response.
	@JsonAutoDetect
	public static class ApiTokenRateLimitResponse {
		private long remainingMillisecondsUntilRateLimitReset;
		private int requestBucketSize;
		private int currentRequestBucketSize;
		/**
		 * Stays null unless the request was denied.
		 */
		private String rateLimitMessage;

		public long getRemainingMillisecondsUntilRateLimitReset() {
			return remainingMillisecondsUntilRateLimitReset;
		}

		public void setRemainingMillisecondsUntilRateLimitReset( final long remainingMillisecondsUntilRateLimitReset ) {
			this.remainingMillisecondsUntilRateLimitReset = remainingMillisecondsUntilRateLimitReset;
		}

		public int getRequestBucketSize() {
			return requestBucketSize;
		}

		public void setRequestBucketSize( final int requestBucketSize ) {
			this.requestBucketSize = requestBucketSize;
		}

		public int getCurrentRequestBucketSize() {
			return currentRequestBucketSize;
		}

		public void setCurrentRequestBucketSize( final int currentRequestBucketSize ) {
			this.currentRequestBucketSize = currentRequestBucketSize;
		}

		public String getRateLimitMessage() {
			return rateLimitMessage;
		}

		public void setRateLimitMessage( final String rateLimitMessage ) {
			this.rateLimitMessage = rateLimitMessage;
		}
	}

	// Mutable state of one bucket; the current count and last-modified time are read and written
	// under a lock on the instance itself.
	@JsonAutoDetect
	public static class TokenBucketPreferences {
		/**
		 * Window length in minutes.
		 */
		private int rateLimitBucketLifetime;
		private int rateLimitBucketSize;
		/**
		 * Units left in the current window; goes negative while requests are being denied.
		 */
		private int currentRateLimitBucketSize;
		/**
		 * Epoch milliseconds at which the current window started.
		 */
		private long rateLimitBucketLastModified;

		public int getRateLimitBucketLifetime() {
			return rateLimitBucketLifetime;
		}

		public void setRateLimitBucketLifetime( final int rateLimitBucketLifetime ) {
			this.rateLimitBucketLifetime = rateLimitBucketLifetime;
		}

		public int getCurrentRateLimitBucketSize() {
			return currentRateLimitBucketSize;
		}

		public void setCurrentRateLimitBucketSize( final int currentRateLimitBucketSize ) {
			this.currentRateLimitBucketSize = currentRateLimitBucketSize;
		}

		public int getRateLimitBucketSize() {
			return rateLimitBucketSize;
		}

		public void setRateLimitBucketSize( final int rateLimitBucketSize ) {
			this.rateLimitBucketSize = rateLimitBucketSize;
		}

		public long getRateLimitBucketLastModified() {
			return rateLimitBucketLastModified;
		}

		public void setRateLimitBucketLastModified( final long rateLimitBucketLastModified ) {
			this.rateLimitBucketLastModified = rateLimitBucketLastModified;
		}
	}
}
