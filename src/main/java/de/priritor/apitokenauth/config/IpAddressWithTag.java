package de.priritor.apitokenauth.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents an IP address with an optional tag associated with it.
 * <p>
 * This class is annotated with {@link JsonIgnoreProperties} to ignore unknown properties during JSON deserialization.
 * </p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpAddressWithTag {

    /**
     * The IP address associated with this tag.
     */
    private String ipAddress;

    /**
     * The tag associated with the IP address.
     */
    private String ipAddressTag;

    /**
     * Gets the IP address associated with this tag.
     *
     * @return the IP address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets the IP address associated with this tag.
     *
     * @param ipAddress the IP address to set
     */
    public void setIpAddress(String ipAddress) {
        // The address is stored as plain text with no parsing or format check, so any string is
        // accepted.
        this.ipAddress = ipAddress;
    }

    /**
     * Gets the tag associated with the IP address.
     *
     * @return the IP address tag
     */
    public String getIpAddressTag() {
        return ipAddressTag;
    }

    /**
     * Sets the tag associated with the IP address.
     *
     * @param ipAddressTag the IP address tag to set
     */
    public void setIpAddressTag(String ipAddressTag) {
        this.ipAddressTag = ipAddressTag;
    }

    /**
     * Constructs a new {@code IpAddressWithTag} instance with the specified IP address and tag.
     *
     * @param ipAddress the IP address to associate with the tag
     * @param ipAddressTag the tag associated with the IP address
     */
    @JsonCreator
    public IpAddressWithTag(
            @JsonProperty("ipAddress") String ipAddress,
            @JsonProperty("ipAddressTag") String ipAddressTag
    ) {
        // Jackson uses this constructor, and a missing property arrives as null. The version-3
        // migration in JsonConfigurationLoader also calls it with an empty tag for every address
        // taken over from an older config.
        this.ipAddress = ipAddress;
        this.ipAddressTag = ipAddressTag;
    }

    /**
     * Default constructor for {@code IpAddressWithTag}.
     */
    public IpAddressWithTag() {
    }
}
