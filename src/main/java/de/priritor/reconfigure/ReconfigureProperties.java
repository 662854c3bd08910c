/*
 * Loads reconfigure.properties from the class path once, when the class is first used, and serves
 * lookups from that static table. If the resource is missing or reading it fails, keys stay unset,
 * and get then returns null instead of throwing.
 */
package de.priritor.reconfigure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReconfigureProperties {
    private static final Logger logger =
            LoggerFactory.getLogger(ReconfigureProperties.class);

    private static final Properties properties = new Properties();
    static {
        try (InputStream is = ReconfigureProperties.class.getClassLoader().getResourceAsStream("reconfigure.properties")) {
            if (is != null) {
                properties.load(is);
                logger.trace("Loaded reconfigure properties {}", properties);
            }
        } catch (IOException e) {
            logger.error("Loading plugin.properties failed!", e);
        }
    }

    private ReconfigureProperties() {
    }

    public static String get(String key) {
        return properties.getProperty(key);
    }
}
