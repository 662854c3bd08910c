/*
 * Pairs an IP address string with a tag string and maps to JSON through Jackson; Defaults keeps a
 * list of these for the allowed IP ranges. No format check is applied to either value.
 */
package de.priritor.apitokenauth.config.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON properties are skipped rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpAddressWithTag {

    private String ipAddress;
    private String ipAddressTag;
    
    public String getIpAddress() {
        return this.ipAddress;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public String getIpAddressTag() {
        return this.ipAddressTag;
    }
    
    public void setIpAddressTag(String ipAddressTag) {
        this.ipAddressTag = ipAddressTag;
    }
    
    /**
     * Required for ObjectMapper
     */
    @JsonCreator
    public IpAddressWithTag(@JsonProperty("ipAddress") String ipAddress, @JsonProperty("ipAddressTag") String ipAddressTag) {
        this.ipAddress = ipAddress;
        this.ipAddressTag = ipAddressTag;
    }
    
    /**
     * Leaves both fields null until the setters run.
     */
    public IpAddressWithTag() {
    }
    

}
