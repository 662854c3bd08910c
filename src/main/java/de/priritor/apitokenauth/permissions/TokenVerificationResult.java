/*
 * Mutable result of a token check, holding whether the user may use tokens, a
 * TokenVerificationStatus, an error message and an HTTP status code. All four are set in the
 * constructor and can be replaced afterwards through setters.
 */
package de.priritor.apitokenauth.permissions;

import de.priritor.apitokenauth.permissions.service.TokenVerificationStatus;

public class TokenVerificationResult {
    /**
     * Read by isAllowedToUseTokens and written by setAllowedToUseTokens; the profile-link
     * conditions in this code read only this value.
     */
    private boolean isAllowedToUseTokens;
    private TokenVerificationStatus tokenVerificationStatus;
    private String errorMessage;
    private int httpStatusCode;

    public TokenVerificationResult(boolean isAllowedToUseTokens, TokenVerificationStatus tokenVerificationStatus, String errorMessage, int httpStatusCode) {
        this.isAllowedToUseTokens = isAllowedToUseTokens;
        this.tokenVerificationStatus = tokenVerificationStatus;
        this.errorMessage = errorMessage;
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isAllowedToUseTokens() {
        return isAllowedToUseTokens;
    }

    public void setAllowedToUseTokens(boolean allowedToUseTokens) {
        isAllowedToUseTokens = allowedToUseTokens;
    }

    public TokenVerificationStatus getTokenVerificationStatus() {
        return tokenVerificationStatus;
    }

    public void setTokenVerificationStatus(TokenVerificationStatus tokenVerificationStatus) {
        this.tokenVerificationStatus = tokenVerificationStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The accessor pair is named getHttpStatus and setHttpStatus, while the field is
     * httpStatusCode.
     */
    public int getHttpStatus() {
        return httpStatusCode;
    }

    public void setHttpStatus(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
