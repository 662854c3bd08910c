/* Stand-in for the host API: one store of plug-in settings. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** The value (String, List, Map or Properties) stored under the key, or null. */
    Object get(String key);

    /** Stores a String, List, Map or Properties; null removes the key. Returns the former value. */
    Object put(String key, Object value);

    Object remove(String key);
}
