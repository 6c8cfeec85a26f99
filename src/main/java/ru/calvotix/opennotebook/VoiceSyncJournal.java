/*
 * Stores a bounded set of 64-character lowercase hex fingerprints as newline-separated text. Order
 * follows insertion, duplicates collapse, malformed lines are dropped on every parse, and add
 * evicts the oldest entries until at most maximum remain.
 */
package ru.calvotix.opennotebook;

import java.util.LinkedHashSet;

final class VoiceSyncJournal {
    private VoiceSyncJournal() {}

    static boolean contains(String value, String fingerprint) {
        return entries(value).contains(fingerprint);
    }

    /**
     * With maximum 1000, adding a 1001st distinct fingerprint removes the first one in the list.
     */
    static String add(String value, String fingerprint, int maximum) {
        LinkedHashSet<String> entries = entries(value);
        entries.remove(fingerprint);
        entries.add(fingerprint);
        while (entries.size() > maximum) {
            entries.remove(entries.iterator().next());
        }
        return String.join("\n", entries);
    }

    static int size(String value) {
        return entries(value).size();
    }

    private static LinkedHashSet<String> entries(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (value == null || value.isEmpty()) return result;
        for (String line : value.split("\n")) {
            if (line.matches("[0-9a-f]{64}")) result.add(line);
        }
        return result;
    }
}
