/* Stand-in host: see the class comment. */
package com.atlassian.standin.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Stand-in host: the user directory that every stand-in user service of the three products reads.
 * Users come from {@code users.txt} (stubs/, on the class path). Members of
 * {@link #SYSTEM_ADMIN_GROUP} are system administrators, members of {@link #ADMIN_GROUP} administrators.
 */
public final class StandInUsers {

    public static final String SYSTEM_ADMIN_GROUP = "system-administrators";
    public static final String ADMIN_GROUP = "administrators";

    /** One user of the stand-in host. */
    public record User(String key, String username, String password, String email, String fullName, Set<String> groups) {
        public boolean isSystemAdmin() {
            return groups.contains(SYSTEM_ADMIN_GROUP);
        }

        public boolean isAdmin() {
            return isSystemAdmin() || groups.contains(ADMIN_GROUP);
        }
    }

    private static final Map<String, User> BY_NAME = new LinkedHashMap<>();

    static {
        try (InputStream in = StandInUsers.class.getClassLoader().getResourceAsStream("users.txt")) {
            if (in == null) {
                throw new IllegalStateException("users.txt not found on the class path");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(";", -1);
                BY_NAME.put(f[1], new User(f[0], f[1], f[2], f[3], f[4], new LinkedHashSet<>(Arrays.asList(f[5].split(",")))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandInUsers() {
    }

    public static synchronized Collection<User> all() {
        return new ArrayList<>(BY_NAME.values());
    }

    public static synchronized Optional<User> byName(String username) {
        return Optional.ofNullable(username == null ? null : BY_NAME.get(username));
    }

    public static synchronized Optional<User> byKey(String key) {
        return BY_NAME.values().stream().filter(u -> u.key().equals(key)).findFirst();
    }

    public static Set<String> groups() {
        Set<String> groups = new LinkedHashSet<>();
        all().forEach(u -> groups.addAll(u.groups()));
        return groups;
    }

    /** The host's own password check. */
    public static Optional<User> authenticate(String username, String password) {
        return byName(username).filter(u -> u.password().equals(password));
    }
}
