/*
 * Checks that Version treats a missing trailing zero and the case of a suffix as no difference,
 * both for equals and for HashSet lookup.
 */
package de.priritor.apitokenauth.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The version rules: versions equal by comparison hash alike. */
class VersionTest {

    @Test
    void versionsEqualByComparisonAreOneHashKey() {
        assertEquals(Version.of("8.20"), Version.of("8.20.0"));
        // A HashSet finds an element only if hash codes agree, so this fails if hashCode separates
        // spellings that equals accepts.
        assertTrue(new HashSet<>(List.of(Version.of("8.20.0-RC1"))).contains(Version.of("8.20-rc1")));
    }
}
