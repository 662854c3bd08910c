/*
 * Writes the HTTP response when Bitbucket reports a failed authentication by any method other than
 * form login. A request marked as a test-endpoint call with a recorded failure reason has its
 * session invalidated and, if the shared base produces one, receives a prepared JSON answer.
 * Otherwise the status comes from the exception's message key when that key parses as a number,
 * and is 401 when it does not. The body is the serialized rate-limit details for a 429, or the
 * exception message in every other case. The handler returns true whenever it has written a body.
 */
package de.priritor.apitokenauth.platform.auth.bitbucket;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.apitokenauth.platform.auth.ApiTokenRateLimiter;
import de.priritor.apitokenauth.utils.GlobalObjectMapper;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent("BitbucketAuthenticationFailureHandler")
public class BitbucketAuthenticationFailureHandler implements HttpAuthenticationFailureHandler {

    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;
    private final static Logger logger = LoggerFactory.getLogger(BitbucketAuthenticationFailureHandler.class);

    @Autowired
    public BitbucketAuthenticationFailureHandler(ApiTokenAuthSharedBase apiTokenAuthSharedBase) {

        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
    }


    /**
     * Returns true when the text parses as a double, for example "429"; null, or text such as
     * "invalid.token", gives false.
     */
    private static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onAuthenticationFailure(@Nonnull HttpAuthenticationFailureContext context) throws IOException {
        /*
         * Failures of the "form" authentication method are not handled here and are
         * left to Bitbucket's default handling.
         */

        if ("form".equals(context.getMethod())) {
            return false;
        }

        // All three request attributes must be set, and the test-endpoint flag must equal Boolean
        // true, for the test-endpoint reply to be sent. If the shared base returns an empty
        // Optional, handling falls through to the generic status response below.
        if(context.getRequest().getAttribute("API-Token-Test-Endpoint")!=null &&
                context.getRequest().getAttribute("API-Token-Test-Endpoint").equals(true) &&
                context.getRequest().getAttribute("API-Token-Auth-Failure-Reason") != null) {

            apiTokenAuthSharedBase.invalidateSession(context.getRequest());
            Optional<String> bitBucketTestEndPointResponseString = apiTokenAuthSharedBase.getBitBucketTestEndPointResponseString(context.getRequest());
            if(bitBucketTestEndPointResponseString.isPresent()){
                HttpServletResponse response = context.getResponse();
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter printWriter = response.getWriter();
                printWriter.print(bitBucketTestEndPointResponseString.get());
                printWriter.flush();
                return true;
            }
        }

        logger.trace("onAuthenticationFailure status {}, message: {}",context.getAuthenticationException().getMessageKey(), context.getAuthenticationException().getMessage());

        // Worked example: a message key of "429" sets status 429, while a non-numeric key keeps
        // the default 401.
        int statusCode = HttpServletResponse.SC_UNAUTHORIZED;
        if(isNumeric(context.getAuthenticationException().getMessageKey())){
            statusCode = Integer.parseInt(context.getAuthenticationException().getMessageKey());
        }
        HttpServletResponse response = context.getResponse();
        response.setStatus(statusCode);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter printWriter = response.getWriter();

        // The rate-limit object is serialized only for status 429 and only when the request
        // attribute holds an ApiTokenRateLimitResponse. A failed serialization surfaces as an
        // IOException instead of a partial body.
        if (statusCode==429 && context.getRequest().getAttribute("RL_BITBUCKET_RESPONSE") != null && context.getRequest().getAttribute("RL_BITBUCKET_RESPONSE") instanceof ApiTokenRateLimiter.ApiTokenRateLimitResponse) {
            String rateLimitResponse = GlobalObjectMapper.serializeToJson(context.getRequest().getAttribute("RL_BITBUCKET_RESPONSE")).orElseThrow(() -> new IOException("Could not gather details for rate limit response"));
            printWriter.print(rateLimitResponse);
        } else {
            printWriter.print(context.getAuthenticationException().getMessage());
        }

        printWriter.flush();

        return true;

    }
}
