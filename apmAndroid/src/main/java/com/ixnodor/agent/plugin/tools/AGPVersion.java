/*
 * Maps an Android Gradle Plugin version string to a known major.minor constant. Versions below 3.1
 * are rejected, and unlisted or unparseable strings fall back to VUNKNOWN.
 */
package com.ixnodor.agent.plugin.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum AGPVersion {
    V3_1 (3,1),
    V3_2 (3,2),
    V3_3 (3, 3),
    V3_4 (3,4),
    V3_5 (3,5),
    V3_6 (3, 6),
    V4_0 (4, 0),
    V4_1 (4, 1),
    V4_2 (4, 2),
    V7_0 (7, 0),
    V7_1 (7,1),
    V7_2 (7,2),

    VUNKNOWN (99, 99);

    private final int major;
    private final int minor;

    AGPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static AGPVersion determineAGPVersion(String rawAGPVersion) {
        AGPVersion firstValidVersion = V3_1;

        // parse version
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
        Matcher versionMatcher = pattern.matcher(rawAGPVersion);

        versionMatcher.find();

        // matches() needs the whole string to fit, and the pattern needs at least two dots.
        // "7.2.0-alpha01" gives 7 and 2, so V7_2. "7.2" does not match and "8.0.0" has no listed
        // constant, so both end as VUNKNOWN.
        if (versionMatcher.matches()) {

            int major = Integer.parseInt(versionMatcher.group(1));
            int minor = Integer.parseInt(versionMatcher.group(2));

            // Example: "3.0.1" gives major 3 and minor 0, which is below 3.1, so a
            // RuntimeException stops the build.
            if (major < firstValidVersion.major ||
                    (major == firstValidVersion.major && minor < firstValidVersion.minor)){
                // invalid version
                throw new RuntimeException(
                        String.format("Your version of the Android Gradle Plugin is not supported. Make sure to use version %d.%d or above",
                                firstValidVersion.major, firstValidVersion.minor)
                );
            }

            // looking for the exact version inside the known enum
            for (AGPVersion version : AGPVersion.values()) {
                if (version.major == major && version.minor == minor) {
                    return version;
                }
            }
        }

        System.out.println("Unknown Android Gradle Plugin version \""+rawAGPVersion+"\" detected");
        return VUNKNOWN;
    }

    /**
     * Identity comparison is enough because each enum constant is a single instance. Called with
     * no arguments, it returns false.
     */
    public boolean isEither(AGPVersion... versions) {
        for (AGPVersion version : versions) {
            if (version == this) {
                return true;
            }
        }
        return false;
    }

}
