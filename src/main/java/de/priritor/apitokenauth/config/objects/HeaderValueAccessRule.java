/*
 * A rule pairing a request header name and value with an integer action code, read from and
 * written to JSON by Jackson. Jackson builds it through the annotated three-argument constructor.
 * The no-argument constructor and the setters allow empty creation and filling afterwards.
 */
package de.priritor.apitokenauth.config.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extra JSON properties are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderValueAccessRule {

    private String requestHeaderName;
    private String requestHeaderValue;
    private int headerValueAccessRuleAction;
    
    public String getRequestHeaderName() {
        return requestHeaderName;
    }

    public void setRequestHeaderName(String requestHeaderName) {
        this.requestHeaderName = requestHeaderName;
    }

    public String getRequestHeaderValue() {
        return requestHeaderValue;
    }

    public void setRequestHeaderValue(String requestHeaderValue) {
        this.requestHeaderValue = requestHeaderValue;
    }

    public int getHeaderValueAccessRuleAction() {
        return headerValueAccessRuleAction;
    }

    public void setHeaderValueAccessRuleAction(int headerValueAccessRuleAction) {
        this.headerValueAccessRuleAction = headerValueAccessRuleAction;
    }
    

    /**
     * Each parameter is bound by its JSON property name; under default Jackson settings an absent
     * action arrives as 0 because the parameter is a primitive int.
     */
    @JsonCreator
    public HeaderValueAccessRule(@JsonProperty("requestHeaderName") String requestHeaderName,
            @JsonProperty("requestHeaderValue") String requestHeaderValue,
            @JsonProperty("headerValueAccessRuleAction") int headerValueAccessRuleAction) {
        this.requestHeaderName = requestHeaderName;
        this.requestHeaderValue = requestHeaderValue;
        this.headerValueAccessRuleAction = headerValueAccessRuleAction;
    }
    
    public HeaderValueAccessRule() {
    }
    

}
