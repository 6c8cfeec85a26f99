/*
 * Runs as a WorkManager background job that finds audio files under a user-chosen document tree
 * and uploads each new one to the configured server in resumable chunks. schedule and enqueueNow
 * enqueue the work, and doWork does one scan under a process-wide lock. doWork lists candidate
 * files with audioFiles and skips those whose fingerprint is already in the synced journal. It
 * sends the rest through upload, which calls request for each HTTP step, and marks each file
 * synced once it finishes. Settings, per-run counters and the last error code are kept in the
 * PREFERENCES file.
 */
package ru.calvotix.opennotebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class VoiceFolderSyncWorker extends Worker {
    /**
     * Keys inside the PREFERENCES file; the LAST_* entries are status values that doWork rewrites
     * on each run.
     */
    public static final String PREFERENCES = "voice-folder-sync";
    public static final String TOKEN = "device-token";
    public static final String SERVER_ORIGIN = "server-origin";
    public static final String FOLDER_URI = "folder-uri";
    public static final String NETWORK_POLICY = "network-policy";
    public static final String LAST_SYNC_AT = "last-sync-at";
    public static final String LAST_ERROR = "last-error";
    public static final String LAST_DISCOVERED_COUNT = "last-discovered-count";
    public static final String LAST_UPLOADED_COUNT = "last-uploaded-count";
    /**
     * Holds newline-separated fingerprints of uploaded files in the format that VoiceSyncJournal
     * reads and writes.
     */
    public static final String SYNCED_FINGERPRINTS = "synced-fingerprints-v1";
    /**
     * Prefix of the older one-boolean-per-file keys, which isSynced and markSynced move into the
     * journal and then delete.
     */
    private static final String SYNCED_PREFIX = "synced:";
    /**
     * 1 MiB is both the read buffer size for hashing and the largest body sent in one PUT.
     */
    private static final int CHUNK_BYTES = 1024 * 1024;
    /**
     * Scan limits; exceeding either aborts the whole scan with a permanent error instead of
     * syncing a partial list.
     */
    private static final int MAX_FILES_PER_SCAN = 500;
    private static final int MAX_DOCUMENT_NODES_PER_SCAN = 2000;
    /**
     * Oldest journal entries are dropped once it holds more than this many fingerprints.
     */
    private static final int MAX_JOURNAL_ENTRIES = 1000;
    /**
     * Unique work names, so that repeated enqueues update or keep one request instead of stacking
     * duplicates.
     */
    public static final String PERIODIC_WORK = "voice-folder-sync-periodic";
    public static final String IMMEDIATE_WORK = "voice-folder-sync-now";
    // The periodic and the immediate work can start together; they sync one at a time.
    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();

    /**
     * Not caught by name: it reaches doWork's generic Exception handler, which returns retry.
     */
    private static class TransientSyncException extends Exception {
        TransientSyncException(String code) {
            super(code);
        }
    }

    /**
     * Thrown only when the server reports the device's sync as paused; doWork turns it into
     * success so no backoff retry follows.
     */
    private static class DeferredSyncException extends Exception {
        DeferredSyncException(String code) {
            super(code);
        }
    }

    /**
     * Mapped by doWork to Result.failure, so WorkManager does not retry this request.
     */
    private static class PermanentSyncException extends Exception {
        PermanentSyncException(String code) {
            super(code);
        }
    }

    public VoiceFolderSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Registers the 15-minute periodic sync and also queues an immediate run.
     */
    public static void schedule(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Only the stored value "wifi_only" restricts the job to unmetered networks; a missing key
        // or any other value needs just a connection.
        NetworkType networkType = "wifi_only".equals(
                preferences.getString(NETWORK_POLICY, "any"))
                ? NetworkType.UNMETERED
                : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresBatteryNotLow(true)
                .build();
        // Retries after Result.retry start at a 30 second backoff and grow exponentially.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                VoiceFolderSyncWorker.class,
                15,
                TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // UPDATE changes the spec of an existing periodic work in place, so calling this again
        // applies a new network policy without a second periodic job.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                        PERIODIC_WORK,
                        ExistingPeriodicWorkPolicy.UPDATE,
                        request);
        // Runs a sync now instead of waiting for the first periodic interval.
        enqueueNow(context);
    }

    /**
     * Queues one sync run under the same network and battery constraints as the periodic work.
     */
    public static void enqueueNow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        NetworkType networkType = "wifi_only".equals(
                preferences.getString(NETWORK_POLICY, "any"))
                ? NetworkType.UNMETERED
                : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresBatteryNotLow(true)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VoiceFolderSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // KEEP drops this request while an earlier immediate run is still pending or running, so
        // that run keeps the constraints it was built with.
        WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK,
                ExistingWorkPolicy.KEEP,
                request);
    }

    /**
     * Performs one sync pass and maps its outcome to a WorkManager result: success when finished,
     * unconfigured or deferred, failure on permanent errors, retry on anything else.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String origin = preferences.getString(SERVER_ORIGIN, "");
        String token = VoiceCredentialStore.read(getApplicationContext(), preferences);
        String rawFolderUri = preferences.getString(FOLDER_URI, "");
        // Missing server, token or folder counts as success, so nothing is retried until the
        // settings are filled in.
        if (origin.isEmpty() || token.isEmpty() || rawFolderUri.isEmpty()) return Result.success();

        // Locked only after the configuration check and always released in the finally block,
        // whichever handler returns.
        SYNC_LOCK.lock();
        try {
            DocumentFile root = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(rawFolderUri));
            if (root == null || !root.canRead()) {
                throw new PermanentSyncException("VOICE_FOLDER_PERMISSION_REVOKED");
            }
            List<DocumentFile> files = audioFiles(root);
            // The discovered count is published before uploading, and the uploaded count starts at
            // zero so it shows this run's progress.
            preferences.edit()
                    .putInt(LAST_DISCOVERED_COUNT, files.size())
                    .putInt(LAST_UPLOADED_COUNT, 0)
                    .apply();
            int uploaded = 0;
            for (DocumentFile file : files) {
                String fingerprint = fingerprint(file);
                if (isSynced(preferences, fingerprint)) {
                    continue;
                }
                // A file is marked synced only after upload returns. If an upload throws, its
                // fingerprint stays unrecorded and the next run picks the file up again, while
                // files finished earlier stay skipped.
                upload(origin, token, file);
                markSynced(preferences, fingerprint);
                uploaded += 1;
                // Written after each file, so the counter is current even if a later file makes
                // the run fail.
                preferences.edit().putInt(LAST_UPLOADED_COUNT, uploaded).apply();
            }
            // Only a run that reaches the end records the sync time and clears the previous error.
            preferences.edit()
                    .putString(LAST_SYNC_AT, timestamp(System.currentTimeMillis()))
                    .remove(LAST_ERROR)
                    .apply();
            return Result.success(new Data.Builder().putInt("uploaded", uploaded).build());
        } catch (DeferredSyncException exception) {
            // The exception message becomes the stored error code after passing through
            // safeErrorCode, with a fallback code for this outcome.
            preferences.edit().putString(
                    LAST_ERROR,
                    VoiceFolderSyncContract.safeErrorCode(
                            exception.getMessage(),
                            "VOICE_FOLDER_SYNC_DEFERRED")).apply();
            return Result.success();
        } catch (PermanentSyncException exception) {
            preferences.edit().putString(
                    LAST_ERROR,
                    VoiceFolderSyncContract.safeErrorCode(
                            exception.getMessage(),
                            "VOICE_FOLDER_SYNC_BLOCKED")).apply();
            return Result.failure();
        } catch (Exception exception) {
            // Catches TransientSyncException and any other I/O, JSON or runtime error, and asks
            // WorkManager to retry with backoff.
            preferences.edit().putString(
                    LAST_ERROR,
                    VoiceFolderSyncContract.safeErrorCode(
                            exception.getMessage(),
                            "VOICE_FOLDER_SYNC_FAILED")).apply();
            return Result.retry();
        } finally {
            SYNC_LOCK.unlock();
        }
    }

    /**
     * Walks the tree breadth-first and collects the readable, non-empty audio files that are at
     * least 30 seconds old. It throws permanent errors on lost permission or when a scan limit is
     * exceeded.
     */
    private List<DocumentFile> audioFiles(DocumentFile root) throws PermanentSyncException {
        ArrayList<DocumentFile> result = new ArrayList<>();
        ArrayDeque<DocumentFile> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        while (!queue.isEmpty()) {
            DocumentFile directory = queue.removeFirst();
            DocumentFile[] children;
            try {
                children = directory.listFiles();
            } catch (SecurityException exception) {
                throw new PermanentSyncException("VOICE_FOLDER_PERMISSION_REVOKED");
            }
            // Sorting by URI string gives the same visiting order on every run, so the files found
            // and the limit checks do not depend on provider order.
            Arrays.sort(children, Comparator.comparing(child -> child.getUri().toString()));
            for (DocumentFile child : children) {
                // Every child counts toward the node limit, directories and skipped files
                // included; the root itself does not.
                visited += 1;
                if (visited > MAX_DOCUMENT_NODES_PER_SCAN) {
                    throw new PermanentSyncException("VOICE_FOLDER_SCAN_LIMIT");
                }
                // A file modified within the last 30 seconds is left for a later run; an empty or
                // unreadable file is ignored.
                if (child.isDirectory()) {
                    queue.addLast(child);
                } else if (child.isFile()
                        && child.canRead()
                        && isAudio(child)
                        && child.length() > 0
                        && child.lastModified() < System.currentTimeMillis() - 30_000) {
                    // The 501st qualifying file aborts the scan, so no file is uploaded in that
                    // run.
                    if (result.size() >= MAX_FILES_PER_SCAN) {
                        throw new PermanentSyncException("VOICE_FOLDER_FILE_LIMIT");
                    }
                    result.add(child);
                }
            }
        }
        return result;
    }

    private boolean isAudio(DocumentFile file) {
        return VoiceFolderSyncContract.isAudio(file.getType(), file.getName());
    }

    /**
     * Hashes "uri|length|lastModified" with SHA-256 into 64 lowercase hex characters. Any change
     * in size or modification time yields a new fingerprint, so the file is uploaded again.
     */
    private String fingerprint(DocumentFile file) throws Exception {
        String value = file.getUri() + "|" + file.length() + "|" + file.lastModified();
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Hashes the file, creates a capture on the server, streams the bytes from the offset the
     * server reports and then completes the upload. Any failing step throws, so the caller leaves
     * the file unmarked.
     */
    private void upload(String origin, String token, DocumentFile file) throws Exception {
        long size = file.length();
        long observedLastModified = file.lastModified();
        // Accepts 1 byte up to 1073741824 bytes (1 GiB) inclusive.
        if (size < 1 || size > 1073741824L) {
            throw new PermanentSyncException("VOICE_FOLDER_FILE_SIZE_INVALID");
        }
        String sha256;
        // The first full read only computes the content SHA-256 sent with the capture request.
        try (InputStream hashStream = getApplicationContext().getContentResolver().openInputStream(file.getUri())) {
            if (hashStream == null) throw new PermanentSyncException("VOICE_FOLDER_FILE_UNREADABLE");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[CHUNK_BYTES];
            for (int count; (count = hashStream.read(buffer)) != -1;) digest.update(buffer, 0, count);
            sha256 = hex(digest.digest());
        }
        // Size and modification time are read again after hashing. If isStable rejects the pair,
        // the hash may not match the bytes, so the run is retried later.
        if (!VoiceFolderSyncContract.isStable(
                size,
                observedLastModified,
                file.length(),
                file.lastModified())) {
            throw new TransientSyncException("VOICE_FOLDER_FILE_CHANGED");
        }
        // The recorded time falls back to the current time when the provider reports no
        // modification time (zero).
        JSONObject init = request(origin, token, "/captures", "POST", new JSONObject()
                .put("title", file.getName() == null ? "Запись Android" : file.getName())
                .put("requested_language", "auto")
                .put("recorded_at", timestamp(observedLastModified > 0
                        ? observedLastModified
                        : System.currentTimeMillis()))
                .put("mime_type", normalizedMime(file))
                .put("byte_size", size)
                .put("sha256", sha256)
                .toString().getBytes(StandardCharsets.UTF_8), "application/json");
        // The server's next_offset lets an upload resume where an earlier attempt stopped; it is
        // zero only if the server says so.
        String uploadId = init.getJSONObject("upload").getString("upload_id");
        long offset = init.getJSONObject("upload").getLong("next_offset");
        try (InputStream stream = getApplicationContext().getContentResolver().openInputStream(file.getUri())) {
            if (stream == null) throw new PermanentSyncException("VOICE_FOLDER_FILE_UNREADABLE");
            // A second stream is opened and advanced to the resume offset, since the hashing
            // stream was read to its end.
            skipFully(stream, offset);
            byte[] buffer = new byte[CHUNK_BYTES];
            for (int count; (count = stream.read(buffer)) != -1;) {
                // The last read is usually short, so it is copied to its exact length; request
                // sends the whole array with a fixed length. A 2.5 MiB file starting at offset 0
                // goes out as 1 MiB, 1 MiB and 0.5 MiB.
                byte[] chunk = count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
                // Each PUT names the offset it starts at, and the offset for the next chunk comes
                // from the server's reply.
                offset = request(
                        origin,
                        token,
                        "/uploads/" + uploadId + "?offset=" + offset,
                        "PUT",
                        chunk,
                        "application/octet-stream")
                        .getJSONObject("upload")
                        .getLong("next_offset");
            }
        }
        // Sent with an empty body after the stream is exhausted.
        request(origin, token, "/uploads/" + uploadId + "/complete", "POST", new byte[0], "application/json");
    }

    /**
     * Sends one authenticated call through the server's voice-mobile endpoint and returns the
     * parsed JSON body, or an empty object when the body is empty. Error statuses become Deferred,
     * Transient or Permanent exceptions carrying an error code.
     */
    private JSONObject request(String origin, String token, String path, String method, byte[] body, String contentType)
            throws Exception {
        // The inner path with its own query, e.g. "/uploads/ID?offset=0", is URL-encoded into the
        // single path parameter.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                origin + "/api/voice-mobile?path=" + URLEncoder.encode(path, "UTF-8")).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Origin", origin);
            // Fixed-length streaming sends the exact body size instead of buffering the body or
            // chunking it, so even the empty complete call carries a zero length.
            if (!method.equals("GET")) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, since getInputStream
            // throws for those codes.
            String response = readAll(code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream());
            // Defaults to the status, e.g. VOICE_FOLDER_HTTP_503; a JSON "error" field replaces it
            // only after passing safeErrorCode.
            String error = "VOICE_FOLDER_HTTP_" + code;
            if (!response.isEmpty()) {
                try {
                    error = VoiceFolderSyncContract.safeErrorCode(
                            new JSONObject(response).optString("error", error),
                            error);
                } catch (Exception ignored) {
                    // A non-JSON body keeps the status-based error code.
                }
            }
            // The checks run in this order: 409 with the paused code defers, other 409s and 408,
            // 425, 429 and 5xx retry, and any remaining status of 400 or more is permanent.
            if (code == 409 && "VOICE_DEVICE_SYNC_PAUSED".equals(error)) {
                throw new DeferredSyncException(error);
            }
            if (code == 408 || code == 425 || code == 429 || code >= 500) {
                throw new TransientSyncException(error);
            }
            if (code == 409) throw new TransientSyncException(error);
            if (code >= 400) {
                throw new PermanentSyncException(error);
            }
            // A success body that is not JSON throws here, and doWork turns that into a retry.
            return response.isEmpty() ? new JSONObject() : new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    private String normalizedMime(DocumentFile file) {
        return VoiceFolderSyncContract.normalizedMime(file.getType(), file.getName());
    }

    /**
     * Advances the stream by exactly the given number of bytes. skip may return 0 before the end,
     * so read is used to make progress or to detect the end.
     */
    private void skipFully(InputStream stream, long bytes) throws Exception {
        byte[] scratch = new byte[8192];
        long remaining = bytes;
        while (remaining > 0) {
            long skipped = stream.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            int read = stream.read(scratch, 0, (int) Math.min(scratch.length, remaining));
            // The stream ended before the resume offset, e.g. offset 3 MiB in a 2 MiB file, so the
            // upload cannot continue from there.
            if (read < 0) throw new PermanentSyncException("VOICE_FOLDER_RESUME_FAILED");
            remaining -= read;
        }
    }

    /**
     * Checks the journal first, then the older boolean key. A fingerprint found only under the
     * older key is moved into the journal, and that key is deleted.
     */
    private boolean isSynced(SharedPreferences preferences, String fingerprint) {
        String journal = preferences.getString(SYNCED_FINGERPRINTS, "");
        if (VoiceSyncJournal.contains(journal, fingerprint)) return true;
        String legacyKey = SYNCED_PREFIX + fingerprint;
        if (!preferences.getBoolean(legacyKey, false)) return false;
        preferences.edit()
                .putString(
                        SYNCED_FINGERPRINTS,
                        VoiceSyncJournal.add(journal, fingerprint, MAX_JOURNAL_ENTRIES))
                .remove(legacyKey)
                .apply();
        return true;
    }

    /**
     * Adding also moves an existing fingerprint to the newest position, so recently seen files are
     * the last to be evicted.
     */
    private void markSynced(SharedPreferences preferences, String fingerprint) {
        String journal = VoiceSyncJournal.add(
                preferences.getString(SYNCED_FINGERPRINTS, ""),
                fingerprint,
                MAX_JOURNAL_ENTRIES);
        preferences.edit()
                .putString(SYNCED_FINGERPRINTS, journal)
                .remove(SYNCED_PREFIX + fingerprint)
                .apply();
    }

    /**
     * Lines are joined without separators, which does not change JSON; a null stream, such as a
     * missing error stream, reads as an empty string.
     */
    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null;) builder.append(line);
            return builder.toString();
        }
    }

    /**
     * Two lowercase digits per byte, so a 32-byte SHA-256 becomes the 64-character form the
     * journal accepts.
     */
    private String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        return builder.toString();
    }

    /**
     * A new formatter is built for each call because SimpleDateFormat is not thread-safe. The
     * output is in UTC with milliseconds and a literal Z suffix.
     */
    private String timestamp(long value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(value));
    }
}
