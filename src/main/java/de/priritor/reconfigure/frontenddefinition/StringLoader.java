package de.priritor.reconfigure.frontenddefinition;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads text resources, e.g. frontend definitions, from the plug-in's class path.
 */
public class StringLoader {

    private final ClassLoader classLoader;

    private StringLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * @return A loader reading from the class path that holds this plug-in.
     */
    public static StringLoader create() {
        return new StringLoader(StringLoader.class.getClassLoader());
    }

    /**
     * @param location The resource path relative to the class path root.
     * @return The resource as UTF-8 text.
     * @throws IOException if the resource is missing or can not be read
     */
    public String load(String location) throws IOException {
        try (InputStream inputStream = classLoader.getResourceAsStream(location)) {
            if (inputStream == null) {
                throw new FileNotFoundException("Resource not found: " + location);
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
