/*
 * Checks an API token authentication configuration before it is saved and collects errors and
 * warnings into a nested ValidationResult keyed by field names or list indices, so each message
 * can later be attached to the matching input. validate runs the whole-configuration checks only
 * in admin mode, asks PlatformSpecifics for read-only and cluster state, and hands the allowed-IP
 * and trusted-proxy lists to the IP helpers. The public IP and header-rule methods can also be
 * called on their own. The IP variant that receives a configuration also asks
 * ApiTokenAuthSharedBase whether a system-wide restriction already covers an address. Apart from a
 * blank header name, which skips the rest of that rule's checks, no check stops the others, so one
 * pass reports every problem found.
 */
package de.priritor.apitokenauth.config.validation;

import de.priritor.apitokenauth.config.objects.ApiTokenAuthenticationConfiguration;
import de.priritor.apitokenauth.config.objects.HeaderValueAccessRule;
import de.priritor.apitokenauth.config.objects.IpAddressWithTag;
import de.priritor.apitokenauth.platform.PlatformSpecifics;
import de.priritor.apitokenauth.platform.auth.ApiTokenAuthSharedBase;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.UrlUtil;
import de.priritor.commons.validate.api.ValidationResult;

import inet.ipaddr.IPAddressString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationDataValidator
{
    /**
     * Key for the IP message inside each per-entry result of validateIpAddressesOrRangesWithTags.
     * The header-rule constants below serve the same purpose, so all of them must stay in step
     * with whatever maps messages back to inputs.
     */
    private static final String IP_ADDRESS_FIELD_NAME = "ipAddress";
    private static final String HEADER_VALUE_RULE_NAME_FIELD = "requestHeaderName";
    private static final String HEADER_VALUE_RULE_VALUE_FIELD = "requestHeaderValue";
    private static final String HEADER_VALUE_RULE_ACTION_FIELD = "headerValueAccessRuleAction";
    private static final String NO_EMPTY_VALUE_ALLOWED_MESSAGE = "this value must not be empty";
    /**
     * Used only by the tagged IP check, to look up system-wide address restrictions.
     */
    private final ApiTokenAuthSharedBase apiTokenAuthSharedBase;

    private final PlatformSpecifics platformSpecifics;
    /**
     * Appended to each of the three permission warnings in validate.
     */
    private static final String PLEASE_CORRECT_PHRASE = "Please correct this, if it was not indented.";

    @Autowired
    public ConfigurationDataValidator(PlatformSpecifics platformSpecifics, ApiTokenAuthSharedBase apiTokenAuthSharedBase)
    {
        this.platformSpecifics = platformSpecifics;
        this.apiTokenAuthSharedBase = apiTokenAuthSharedBase;
    }

    /**
     * Builds one top-level result and adds child results or direct messages under field keys. Each
     * section is guarded by its own feature flag, so disabled features produce no keys at all.
     */
    public ValidationResult validate(ApiTokenAuthenticationConfiguration configuration)
    {
        ValidationResult validationResult = ValidationResult.create();
        // A non-admin configuration gets an empty result back, so none of the checks below run for
        // it.
        if (!configuration.isAdminMode())
        {
            return validationResult;
        }

        // The read-only error is added but validation continues, so the other messages still show
        // up alongside it.
        if (platformSpecifics.isReadOnlyMode())
        {
            validationResult.addError("Instance is currently in read-only mode. Configuration cannot be saved.");
        }

        // A null or empty list adds no "allowedIpRanges" key. The one-argument overload is used,
        // so the system-wide restriction check does not apply here.
        if (configuration.getAllowedIpRanges() != null && !configuration.getAllowedIpRanges().isEmpty())
        {
            ValidationResult allowedIpAddressesValidationResult = validateIpAddressesOrRangesWithTags(configuration.getAllowedIpRanges());
            validationResult.add("allowedIpRanges", allowedIpAddressesValidationResult);
        }

        // Attached before it is filled; the permission warnings below are added to this same
        // object.
        ValidationResult useTokenPermissionValidationResult = ValidationResult.create();
        validationResult.add("groupsWithUseTokenPermission", useTokenPermissionValidationResult);
        // Example: create groups [a, b, c] and use groups [b] leave [a, c]. If not everyone may
        // use tokens, this produces "The groups a, c have been assigned…".
        List<String> groupsWithCreateButNotUseTokenPermission = new ArrayList<>(configuration.getGroupsWithCreateTokenPermission()); // Create a (to be modified) copy of the original list

        // If all users are allowed to create tokens, the groups with permission to create and use tokens do not matter
        if (configuration.getIsEveryoneCanCreateToken())
        {
            groupsWithCreateButNotUseTokenPermission.clear();
            // Otherwise, find all groups that are set with the CreateToken permission, but not with the UseToken permission
        }
        else
        {
            groupsWithCreateButNotUseTokenPermission.removeAll(configuration.getGroupsWithUseTokenPermission());
        }

        // If not everyone is allowed to use tokens and there is at least one group assigned the CreateToken-, but not the UseToken-permission, display a warning
        if (!configuration.getIsEveryoneCanUseToken() && !groupsWithCreateButNotUseTokenPermission.isEmpty())
        {

            // Only the wording differs: singular for one group, a comma-joined list for several.
            if (groupsWithCreateButNotUseTokenPermission.size() == 1)
            {
                useTokenPermissionValidationResult.addWarning("The group " + groupsWithCreateButNotUseTokenPermission.get(0)
                        + " has been assigned to the Create Token- but not to Use Token Permission.  "
                        + PLEASE_CORRECT_PHRASE);
            }
            else
            {
                useTokenPermissionValidationResult.addWarning("The groups " + String.join(", ", groupsWithCreateButNotUseTokenPermission)
                        + " have been assigned to the Create Token- but not to Use Token Permission. "
                        + PLEASE_CORRECT_PHRASE);
            }
        }

        // Everyone can create tokens, but only groups have been assigned to the "Use Token Permission" (contradicting scenario) => warning
        if (configuration.getIsEveryoneCanCreateToken() && !configuration.getGroupsWithUseTokenPermission().isEmpty()
                && !configuration.getIsEveryoneCanUseToken())
        {
            // This check and the next differ only in whether any use-token group exists, so at
            // most one of the two warnings appears.
            useTokenPermissionValidationResult.addWarning("You've allowed everyone to create tokens for themselves but limited using tokens to one or "
                    + "more groups. " + PLEASE_CORRECT_PHRASE);
        }

        // Everyone can create tokens, but NO group has been assigned to the "Use Token Permission" (contradicting scenario) => warning
        if (configuration.getIsEveryoneCanCreateToken() && configuration.getGroupsWithUseTokenPermission().isEmpty()
                && !configuration.getIsEveryoneCanUseToken())
        {
            useTokenPermissionValidationResult.addWarning("You've allowed everyone to create tokens for themselves but neither did you allow "
                    + "everyone to use these tokens nor did you assign any group to the \"Use Token Permission\". " + PLEASE_CORRECT_PHRASE);
        }

        if (configuration.getIsReverseProxySupportEnabled())
        {
            // Registered even when the header name turns out fine, so the key is present whenever
            // reverse proxy support is on.
            ValidationResult reverseProxyRealIpAddressHeaderValidationResult = ValidationResult.create();
            validationResult.add("realIpAddressHeaderName", reverseProxyRealIpAddressHeaderValidationResult);

            // This check and the next have complementary conditions. The
            // "trustedReverseProxyIpAddresses" key therefore receives either the single "at least
            // one" error or the per-index results, never both.
            if (configuration.getTrustedReverseProxyIpAddresses() == null || configuration.getTrustedReverseProxyIpAddresses().isEmpty())
            {
                ValidationResult trustedReverseProxyIpAddressesValidationResult = ValidationResult.create();
                trustedReverseProxyIpAddressesValidationResult.addError("You need to add at least one trusted reverse proxy IP address.");
                validationResult.add("trustedReverseProxyIpAddresses", trustedReverseProxyIpAddressesValidationResult);
            }

            if (configuration.getTrustedReverseProxyIpAddresses() != null && !configuration.getTrustedReverseProxyIpAddresses().isEmpty())
            {
                // The plain strings are wrapped with empty tags so the flat index-keyed check can
                // read them through IpAddressWithTag.
                List<IpAddressWithTag> ipAddressWithTagList = convertIpAddressListToIpAddressWithTagList(
                        configuration.getTrustedReverseProxyIpAddresses());
                ValidationResult trustedReverseProxyIpAddressesValidationResult = validateIpAddressesOrRanges(ipAddressWithTagList);
                validationResult.add("trustedReverseProxyIpAddresses", trustedReverseProxyIpAddressesValidationResult);
            }

            if (configuration.getRealIpAddressHeaderName() == null || configuration.getRealIpAddressHeaderName().isEmpty())
            {
                reverseProxyRealIpAddressHeaderValidationResult.addError("Header name must not be empty.");
            }
        }

        if (configuration.getIsRateLimitingEnabled())
        {
            ValidationResult rateLimitBucketSizeValidationResult = ValidationResult.create();
            validationResult.add("rateLimitBucketSize", rateLimitBucketSizeValidationResult);
            // Zero and negative sizes are rejected; 1 is the smallest accepted value. The lifetime
            // check below uses the same bound.
            if (configuration.getRateLimitBucketSize() < 1)
            {
                rateLimitBucketSizeValidationResult.addError("Please enter a number greater or equal to 1");
            }

            ValidationResult rateLimitBucketLifetimeValidationResult = ValidationResult.create();
            validationResult.add("rateLimitBucketLifetime", rateLimitBucketLifetimeValidationResult);
            if (configuration.getRateLimitBucketLifetime() < 1)
            {
                rateLimitBucketLifetimeValidationResult.addError("Please select a rate limit bucket lifetime");
            }
        }

        // Skipped on a non-clustered instance or an empty selection. Example: selected [n1, n3]
        // with available nodes [n1, n2] gives one error, for n3.
        if (platformSpecifics.isClustered() && !configuration.getAuthenticateOnTheseClusterNodesOnly().isEmpty())
        {
            List<String> currentlyAvailableClusterNodes = new ArrayList<String>(platformSpecifics.getClusterNodes());
            ValidationResult authenticateOnTheseClusterNodesOnlyValidationResult = ValidationResult.create();
            validationResult.add("authenticateOnTheseClusterNodesOnly", authenticateOnTheseClusterNodesOnlyValidationResult);
            for (String selectedNodeFromConfig : configuration.getAuthenticateOnTheseClusterNodesOnly())
            {
                if (!currentlyAvailableClusterNodes.contains(selectedNodeFromConfig))
                {
                    authenticateOnTheseClusterNodesOnlyValidationResult.addError(selectedNodeFromConfig + " is not in cluster anymore "
                            + "or offline, please adjust the configuration");
                }
            }
        }

        // The URL gets either the empty-value message or the invalid-URL message, never both,
        // because of the else-if. These fields take their messages directly rather than through a
        // child result.
        if (configuration.isAccessTokenValidation())
        {
            if (StringUtil.isNullOrEmpty(configuration.getAccessTokenValidationUrl()))
            {
                validationResult.add("accessTokenValidationUrl", NO_EMPTY_VALUE_ALLOWED_MESSAGE);
            }
            else if (!UrlUtil.isValid(configuration.getAccessTokenValidationUrl()))
            {
                validationResult.add("accessTokenValidationUrl", "must be a valid url");
            }

            if (StringUtil.isNullOrEmpty(configuration.getAccessTokenClientId()))
            {
                validationResult.add("accessTokenClientId", NO_EMPTY_VALUE_ALLOWED_MESSAGE);
            }

            if (StringUtil.isNullOrEmpty(configuration.getAccessTokenClientSecret()))
            {
                validationResult.add("accessTokenClientSecret", NO_EMPTY_VALUE_ALLOWED_MESSAGE);
            }

            if (StringUtil.isNullOrEmpty(configuration.getAccessTokenUsernameAttribute()))
            {
                validationResult.add("accessTokenUsernameAttribute", NO_EMPTY_VALUE_ALLOWED_MESSAGE);
            }

            if (StringUtil.isNullOrEmpty(configuration.getAccessTokenValidationAttribute()))
            {
                validationResult.add("accessTokenValidationAttribute", NO_EMPTY_VALUE_ALLOWED_MESSAGE);
            }
        }

        // Zero is accepted; only negative values produce the error. The gate-time check below
        // follows the same rule.
        if (configuration.getMaxActiveTokensPerUser() < 0)
        {
            ValidationResult maxActiveTokensPerUserValidationResult = ValidationResult.create();
            validationResult.add("maxActiveTokensPerUser", maxActiveTokensPerUserValidationResult);
            maxActiveTokensPerUserValidationResult.addError("Please enter a number greater or equal to 0");
        }

        if (configuration.getGateTimeBetweenUpdateCallsSeconds() < 0)
        {
            ValidationResult gateTimeBetweenUpdateCallsSecondsValidationResult = ValidationResult.create();
            validationResult.add("gateTimeBetweenUpdateCallsSeconds", gateTimeBetweenUpdateCallsSecondsValidationResult);
            gateTimeBetweenUpdateCallsSecondsValidationResult.addError("Please enter a number greater or equal to 0");
        }

        return validationResult;
    }


    /**
     * Keeps list order and gives every address an empty tag, so result indices still match
     * positions in the original string list.
     */
    private List<IpAddressWithTag> convertIpAddressListToIpAddressWithTagList(List<String> ipAddressList)
    {
        List<IpAddressWithTag> ipAddressWithTagList = new ArrayList<>();
        for (String ipAddress : ipAddressList)
        {
            IpAddressWithTag ipAddressWithTag = new IpAddressWithTag(ipAddress, "");
            ipAddressWithTagList.add(ipAddressWithTag);
        }
        return ipAddressWithTagList;
    }
    private ValidationResult validateIpAddressesOrRanges(List<IpAddressWithTag> ipAddressWithTagList)
    {
        ValidationResult ipAddressesOrRangesValidationResult = ValidationResult.create();
        int index = 0;

        for (IpAddressWithTag ipAddressWithTag : ipAddressWithTagList)
        {
            if (ipAddressWithTag == null || ipAddressWithTag.getIpAddress() == null || ipAddressWithTag.getIpAddress()
                    .trim()
                    .isEmpty())
            {
                ipAddressesOrRangesValidationResult.add(index, NO_EMPTY_VALUE_ALLOWED_MESSAGE, null);
            }
            else
            {
                IPAddressString currentIp = new IPAddressString(ipAddressWithTag.getIpAddress().trim());
                if (!currentIp.isValid())
                {
                    ipAddressesOrRangesValidationResult.add(index, "this is no valid IP-address range", null);
                }
            }
            index++;
        }
        return ipAddressesOrRangesValidationResult;
    }

    /**
     * @param ipAddressWithTagList List of objects of IP-addresses or ranges with tags
     * @return A {@link ValidationResult} that will have the structure and validation messages assigned in such a way that we can assign the messages to
     * the UI elements later.
     */
    public ValidationResult validateIpAddressesOrRangesWithTags(List<IpAddressWithTag> ipAddressWithTagList)
    {
        // Passes a null configuration, which turns off the system-wide restriction check.
        return validateIpAddressesOrRangesWithTags(ipAddressWithTagList, null);
    }

    /**
     * @param ipAddressWithTagList List of objects of IP-addresses or ranges with tags
     * @param config if not null, the addresses are also checked against system-wide restrictions
     * @return A {@link ValidationResult} that will have the structure and validation messages assigned in such a way that we can assign the messages to
     * the UI elements later.
     */
    public ValidationResult validateIpAddressesOrRangesWithTags(List<IpAddressWithTag> ipAddressWithTagList, ApiTokenAuthenticationConfiguration config)
    {
        // Unlike the flat variant, each entry gets its own child result registered at its index,
        // even when it ends up without messages. The message itself sits under the "ipAddress"
        // key.
        ValidationResult ipAddressesOrRangesWithTagsValidationResult = ValidationResult.create();

        for (int i = 0; i < ipAddressWithTagList.size(); i++)
        {
            IpAddressWithTag ipAddressWithTag = ipAddressWithTagList.get(i);
            ValidationResult allowedIpAddressValidationResult = ValidationResult.create();
            ipAddressesOrRangesWithTagsValidationResult.add(i, allowedIpAddressValidationResult);
            if (ipAddressWithTag == null || ipAddressWithTag.getIpAddress() == null || ipAddressWithTag.getIpAddress().trim().isEmpty())
            {
                allowedIpAddressValidationResult.add(IP_ADDRESS_FIELD_NAME, NO_EMPTY_VALUE_ALLOWED_MESSAGE, null);
            }
            else
            {
                IPAddressString currentIp = new IPAddressString(ipAddressWithTag.getIpAddress().trim());
                if (!currentIp.isValid())
                {
                    allowedIpAddressValidationResult.add(IP_ADDRESS_FIELD_NAME, "this is no valid IP-address range", null);
                }
                // The configuration only acts as a switch here. The check runs whatever the
                // validity result was, so an invalid entry can receive both messages.
                if (config != null && apiTokenAuthSharedBase.isSystemWideIpAddressRestricted(ipAddressWithTag.getIpAddress().trim()))
                {
                    allowedIpAddressValidationResult.add(IP_ADDRESS_FIELD_NAME, "A system-wide restriction " +
                            "denies access from this address/ range already", null);
                }
            }
        }
        return ipAddressesOrRangesWithTagsValidationResult;
    }

    /**
     * @param headerValueAccessRules List of objects of Header value access rules
     * @return A {@link ValidationResult} that will have the structure and validation messages assigned in such a way that we can assign the messages to
     * the UI elements later.
     */
    public ValidationResult validateHeaderValueAccessRules(List<HeaderValueAccessRule> headerValueAccessRules)
    {
        // Each rule gets its own child result at its list index, holding messages under the name,
        // value and action keys.
        ValidationResult headerValueAccessRulesValidationResult = ValidationResult.create();

        for (int i = 0; i < headerValueAccessRules.size(); i++)
        {
            HeaderValueAccessRule headerValueAccessRule = headerValueAccessRules.get(i);
            ValidationResult headerValueAccessRuleValidationResult = ValidationResult.create();
            headerValueAccessRulesValidationResult.add(i, headerValueAccessRuleValidationResult);
            // A null rule or blank name reports only this error. The action and regex checks sit
            // in the else branch and are skipped.
            if (headerValueAccessRule == null || headerValueAccessRule.getRequestHeaderName() == null || headerValueAccessRule.getRequestHeaderName().trim().isEmpty())
            {
                headerValueAccessRuleValidationResult.add(HEADER_VALUE_RULE_NAME_FIELD, NO_EMPTY_VALUE_ALLOWED_MESSAGE, null);
            }
            else
            {
                if (headerValueAccessRule.getRequestHeaderName().contains("_"))
                {
                    // This message is passed in the third argument instead of the second, unlike
                    // every other message in this file.
                    headerValueAccessRuleValidationResult.add(HEADER_VALUE_RULE_NAME_FIELD, null, "Using underscores in header names will most likely lead to problems");
                }
                // The rule action is compared by identity with the shared "no action selected"
                // constant.
                if (headerValueAccessRule.getHeaderValueAccessRuleAction() == ApiTokenAuthSharedBase.HEADER_VALUE_ACCESS_RULE_NO_ACTION_SELECTED)
                {
                    headerValueAccessRuleValidationResult.add(HEADER_VALUE_RULE_ACTION_FIELD, "Please select whether the "
                            + "request should be allowed or denied if the rule matches", null);
                }
                // The header value is treated as a regular expression; a null or empty value skips
                // compilation. Example: "abc(" fails to compile, and the exception's own message
                // becomes the value field's message.
                if (headerValueAccessRule.getRequestHeaderValue() != null && !headerValueAccessRule.getRequestHeaderValue().equals(""))
                {
                    try
                    {
                        Pattern.compile(headerValueAccessRule.getRequestHeaderValue());
                    }
                    catch (PatternSyntaxException e)
                    {
                        headerValueAccessRuleValidationResult.add(HEADER_VALUE_RULE_VALUE_FIELD, e.getMessage(), null);
                    }
                }
            }
        }

        return headerValueAccessRulesValidationResult;
    }
}
