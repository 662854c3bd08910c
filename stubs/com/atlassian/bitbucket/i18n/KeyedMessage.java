/* Stand-in for the host API: a message with its i18n key, localised and in the root locale. */
package com.atlassian.bitbucket.i18n;

public record KeyedMessage(String key, String localisedMessage, String rootMessage) {
}
