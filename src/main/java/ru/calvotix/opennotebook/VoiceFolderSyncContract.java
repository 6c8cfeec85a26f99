/*
 * Holds stateless helpers for the voice folder sync. They detect audio files by MIME type or
 * extension, pass through only well-formed VOICE_ error codes, map files to one of a fixed set of
 * audio MIME types, and tell whether two file observations match.
 */
package ru.calvotix.opennotebook;

import java.util.Locale;

final class VoiceFolderSyncContract {
    private VoiceFolderSyncContract() {}

    /**
     * A MIME prefix check comes first and ignores case; otherwise the extension decides, so a null
     * MIME with the name "memo.MP4" counts as audio.
     */
    static boolean isAudio(String mime, String name) {
        if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("audio/")) return true;
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return lower.matches(".*\\.(m4a|mp3|wav|ogg|opus|flac|webm|mp4)$");
    }

    static String safeErrorCode(String error, String fallback) {
        // Accepts only codes made of "VOICE_" plus 3 to 76 uppercase letters, digits or
        // underscores, 9 to 82 characters in total. Anything else, including null, is replaced by
        // the fallback.
        if (error == null || !error.matches("VOICE_[A-Z0-9_]{3,76}")) {
            return fallback;
        }
        return error;
    }

    static String normalizedMime(String mimeType, String fileName) {
        String normalized = mimeType == null ? "" : mimeType;
        // The match is case-sensitive and exact, so "audio/x-wav" or "Audio/mpeg" falls through to
        // the file-name checks.
        if (normalized.matches("audio/(mp4|mpeg|ogg|wav|x-m4a|flac|webm)")) return normalized;
        String name = (fileName == null ? "" : fileName).toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".ogg") || name.endsWith(".opus")) return "audio/ogg";
        if (name.endsWith(".flac")) return "audio/flac";
        if (name.endsWith(".webm")) return "audio/webm";
        // Names ending in .m4a, .mp4 or anything unlisted get audio/mp4.
        return "audio/mp4";
    }

    static boolean isStable(long firstSize, long firstModifiedAt, long secondSize, long secondModifiedAt) {
        // A zero-size file never counts as stable; otherwise size and modification time must both
        // be unchanged between the two observations.
        return firstSize > 0 && firstSize == secondSize && firstModifiedAt == secondModifiedAt;
    }
}
