/* Stand-in host: see the class comment. */
package com.atlassian.standin.sal;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in host: plug-in settings held in memory for the life of the host. Like the hosts' stores, they take
 * Strings, Lists, Maps and Properties and hand out copies, so a caller never changes a stored value in place.
 */
public class StandInPluginSettingsFactory implements PluginSettingsFactory {

    /**
     * One store serves the whole factory and is lost when the JVM stops, whereas the hosts keep
     * plug-in settings in their database.
     */
    private final PluginSettings globalSettings = new MemorySettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }

    private static final class MemorySettings implements PluginSettings {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return copy(values.get(checkKey(key)));
        }

        @Override
        public Object put(String key, Object value) {
            if (checkKey(key).length() > 255) {
                throw new IllegalArgumentException("Setting key longer than 255 characters: " + key);
            }
            return value == null ? values.remove(key) : values.put(key, copy(value));
        }

        @Override
        public Object remove(String key) {
            return values.remove(checkKey(key));
        }

        private static String checkKey(String key) {
            if (key == null) {
                throw new IllegalArgumentException("Setting key is null");
            }
            return key;
        }

        private static Object copy(Object value) {
            if (value == null || value instanceof String) {
                return value;
            }
            if (value instanceof Properties properties) {
                Properties copy = new Properties();
                copy.putAll(properties);
                return copy;
            }
            if (value instanceof Map<?, ?> map) {
                return new HashMap<>(map);
            }
            if (value instanceof List<?> list) {
                return new ArrayList<>(list);
            }
            throw new IllegalArgumentException("Setting value is no String, List, Map or Properties: " + value.getClass());
        }
    }
}
