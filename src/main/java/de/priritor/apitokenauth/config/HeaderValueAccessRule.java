package de.priritor.apitokenauth.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a header value access rule with a name, a value, and an action identifier.
 * <p>
 * This class is annotated with {@link JsonIgnoreProperties} to ignore unknown properties during JSON deserialization.
 * </p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderValueAccessRule {

    /**
     * The name of the request header.
     */
    private String requestHeaderName;

    /**
     * The value of the request header.
     */
    private String requestHeaderValue;

    /**
     * The action identifier for this header value access rule.
     */
    private int headerValueAccessRuleAction;

    /**
     * Gets the name of the request header.
     *
     * @return the name of the request header
     */
    public String getRequestHeaderName() {
        return requestHeaderName;
    }

    /**
     * Sets the name of the request header.
     *
     * @param requestHeaderName the name of the request header to set
     */
    public void setRequestHeaderName(String requestHeaderName) {
        // Name and value are kept exactly as given, including null; no trimming or case folding
        // happens here.
        this.requestHeaderName = requestHeaderName;
    }

    /**
     * Gets the value of the request header.
     *
     * @return the value of the request header
     */
    public String getRequestHeaderValue() {
        return requestHeaderValue;
    }

    /**
     * Sets the value of the request header.
     *
     * @param requestHeaderValue the value of the request header to set
     */
    public void setRequestHeaderValue(String requestHeaderValue) {
        this.requestHeaderValue = requestHeaderValue;
    }

    /**
     * Gets the action identifier for this header value access rule.
     *
     * @return the action identifier
     */
    public int getHeaderValueAccessRuleAction() {
        return headerValueAccessRuleAction;
    }

    /**
     * Sets the action identifier for this header value access rule.
     *
     * @param headerValueAccessRuleAction the action identifier to set
     */
    public void setHeaderValueAccessRuleAction(int headerValueAccessRuleAction) {
        // No range check is made. Any int is stored as given, and what it means is decided by
        // whoever reads it.
        this.headerValueAccessRuleAction = headerValueAccessRuleAction;
    }

    /**
     * Constructs a new {@code HeaderValueAccessRule} instance with the specified properties.
     *
     * @param requestHeaderName the name of the request header
     * @param requestHeaderValue the value of the request header
     * @param headerValueAccessRuleAction the action identifier for this header value access rule
     */
    @JsonCreator
    public HeaderValueAccessRule(
            @JsonProperty("requestHeaderName") String requestHeaderName,
            @JsonProperty("requestHeaderValue") String requestHeaderValue,
            @JsonProperty("headerValueAccessRuleAction") int headerValueAccessRuleAction
    ) {
        // Jackson builds instances through this constructor. With Jackson's default settings, a
        // property absent from the JSON arrives as null for the two strings and as 0 for the int
        // action, so a rule stored without an action reads as action 0.
        this.requestHeaderName = requestHeaderName;
        this.requestHeaderValue = requestHeaderValue;
        this.headerValueAccessRuleAction = headerValueAccessRuleAction;
    }

    /**
     * Default constructor for {@code HeaderValueAccessRule}.
     */
    public HeaderValueAccessRule() {
    }
}
