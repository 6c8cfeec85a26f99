/*
 * Compares dotted version strings numerically, segment by segment, treating missing or unparsable
 * segments as 0.
 */
package ru.calvotix.opennotebook;

final class VersionUtils {
    private VersionUtils() {
    }

    /**
     * Example: "0.10.0" vs "0.9.5" compares 0=0, then 10>9, so the result is true. "1.0" vs "1"
     * pads to 1,0 vs 1,0, so equal versions return false.
     */
    static boolean newer(String remote, String local) {
        String[] remoteParts = remote.split("\\.");
        String[] localParts = local.split("\\.");
        int length = Math.max(remoteParts.length, localParts.length);
        for (int i = 0; i < length; i += 1) {
            int remoteValue = i < remoteParts.length ? parsePart(remoteParts[i]) : 0;
            int localValue = i < localParts.length ? parsePart(localParts[i]) : 0;
            if (remoteValue != localValue) return remoteValue > localValue;
        }
        return false;
    }

    static int parsePart(String value) {
        try {
            // Everything from the first non-digit is cut: "3-beta" gives 3. "beta" or "v2" become
            // empty, fail to parse and give 0.
            return Integer.parseInt(value.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
