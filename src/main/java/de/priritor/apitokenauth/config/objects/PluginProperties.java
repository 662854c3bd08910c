package de.priritor.apitokenauth.config.objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manages plugin properties loaded from specified property files.
 * <p>
 * The properties are loaded from files such as 'plugin.properties' and made available via static methods.
 * </p>
 */
@Component
public class PluginProperties {

    private static final Logger logger = LoggerFactory.getLogger(PluginProperties.class);
    /**
     * Static and shared: each constructed instance loads into the same Properties, and a later
     * file overwrites keys loaded earlier.
     */
    private static final Properties properties = new Properties();

    /**
     * Constructs a new {@code PluginProperties} and loads the properties from the default file.
     */
    public PluginProperties() {
        this(new String[]{"plugin.properties"});
    }

    /**
     * Constructs a new {@code PluginProperties} and loads the properties from the given array of property files.
     *
     * @param propertyFiles the array of property files to load
     */
    private PluginProperties(String[] propertyFiles) {
        // Resolved through this class's class loader. A file that is not found gives a null
        // stream.
        this(Arrays
                .stream(propertyFiles)
                .map(propertyFile ->
                        PluginProperties.class
                            .getClassLoader()
                                .getResourceAsStream(propertyFile)
                        )
                .toArray(InputStream[]::new)
        );
    }

    /**
     * Constructs a new {@code PluginProperties} and loads the properties from the given array of input streams.
     *
     * @param propertyInputStreams the array of input streams to load properties from
     */
    private PluginProperties(InputStream[] propertyInputStreams) {
        Arrays.stream(propertyInputStreams).forEach(
                propertyInputStream -> {
                    // Missing files are skipped silently. A failed load is logged, and the
                    // remaining streams are still read. Each stream is closed after its load.
                    if (propertyInputStream != null) {
                        try (propertyInputStream) {
                            properties.load(propertyInputStream);
                        } catch (IOException e) {
                            logger.error("Loading property files failed!", e);
                        }
                    }
                }
        );
    }

    /**
     * Gets the value of the specified property.
     *
     * @param key the key of the property to retrieve
     * @return the value of the property, or {@code null} if the property does not exist
     */
    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * Gets the value of the specified property from the loaded properties.
     *
     * @param key the key of the property to retrieve
     * @return the value of the property, or {@code null} if the property does not exist
     */
    public static String getProperty(String key) {
        // Returns null for every key until some instance has been constructed, because loading
        // happens only in the constructor.
        return properties.getProperty(key);
    }

}
