/*
 * Runs VoiceFolderSyncWorker end to end: files written into a temp folder are chosen through
 * chooseFolder, synced by WorkManager against the shared NotesServer, and checked on the server
 * and in getStatus. A second HTTPS server on port 8444 answers every request with a fixed status
 * and body to drive the retry and failure paths. The last tests check the pure rules in
 * VoiceFolderSyncContract and VoiceSyncJournal.
 */
package ru.calvotix.opennotebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.NotesServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceFolderSyncWorkerTest {
    /** Answers every request with the status and body set here: answers the stand-in never gives. */
    private static HttpsServer responder;
    /**
     * volatile because the responder's handler thread reads these while the test thread sets them.
     */
    private static volatile int status;
    private static volatile String body;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("voice-folder-sync", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> app;
    private NotesServer server;
    private File folder;

    @Before
    public void start() throws Exception {
        server = AppRun.server();
        server.files.clear();
        server.paused = false;
        app = AppRun.launch(null);
        folder = Files.createTempDirectory("Recordings").toFile();
    }

    /**
     * Writes size random bytes seeded by size, so equal sizes give equal bytes, and sets the
     * modified time to one hour back plus size milliseconds; for 2000 bytes that is now minus
     * 3,598,000 ms.
     */
    private byte[] record(String path, int size) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        file.setLastModified(System.currentTimeMillis() - 3_600_000 + size);
        return bytes;
    }

    private void pair(String origin, String token) throws Exception {
        AppRun.call(app, "configure", VoiceFolderSyncPluginTest.configure(origin, token, "any"));
        AppRun.settle();
        AppRun.chooseFolder(app, folder);
        AppRun.settle();
    }

    private JSONObject syncNow() throws Exception {
        // Cancels the earlier immediate work, then waits for the work syncNow schedules; getStatus
        // afterwards reports that run's counts.
        WorkManager.getInstance(context).cancelUniqueWork(VoiceFolderSyncWorker.IMMEDIATE_WORK);
        AppRun.call(app, "syncNow", "{}");
        AppRun.settle();
        return AppRun.call(app, "getStatus", "{}").getJSONObject("data");
    }

    private WorkInfo immediateWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(VoiceFolderSyncWorker.IMMEDIATE_WORK).get().get(0);
    }

    @Test
    public void syncUploadsEachNewAudioFileOnce() throws Exception {
        // Three audio files, matched by extension in any case and at any depth, are uploaded; the
        // text file and the zero-byte ogg are skipped, and the server keys uploads by file name
        // alone.
        byte[] first = record("first.m4a", 1_500_000);
        byte[] second = record("2025/05/second.MP3", 2_000);
        byte[] third = record("2025/third.opus", 3_000);
        record("notes.txt", 100);
        record("empty.ogg", 0);
        pair(AppRun.ORIGIN, AppRun.TOKEN);
        assertEquals(3, server.files.size());
        assertArrayEquals(first, server.files.get("first.m4a"));
        assertArrayEquals(second, server.files.get("second.MP3"));
        assertArrayEquals(third, server.files.get("third.opus"));
        JSONObject status = AppRun.call(app, "getStatus", "{}").getJSONObject("data");
        assertEquals(3, status.getInt("lastDiscoveredCount"));
        assertEquals(3, status.getInt("lastUploadedCount"));
        assertEquals(3, status.getInt("journalEntries"));
        assertNotNull(status.optString("lastSyncAt", null));

        // With the server emptied, a new sync still uploads nothing, so sent files are remembered
        // on the device; rewriting second.MP3 with 2,500 bytes changes its content and time, and
        // it is sent once more.
        server.files.clear();
        assertEquals(0, syncNow().getInt("lastUploadedCount"));
        byte[] changed = record("2025/05/second.MP3", 2_500);
        assertEquals(1, syncNow().getInt("lastUploadedCount"));
        assertArrayEquals(changed, server.files.get("second.MP3"));

        // Choosing the folder again starts the periodic and the immediate sync together: one uploads, one finds it done.
        AppRun.call(app, "disconnectFolder", "{}");
        byte[] fourth = record("fourth.m4a", 1_600_000);
        // captures counts the server's capture requests, and exactly one must arrive although two
        // syncs run.
        server.captures = 0;
        AppRun.chooseFolder(app, folder);
        AppRun.settle();
        assertArrayEquals(fourth, server.files.get("fourth.m4a"));
        assertEquals(1, server.captures);
    }

    @Test
    public void serverAnswersDeferRetryOrFailTheSync() throws Exception {
        byte[] recording = record("voice.m4a", 4_000);
        // A paused server leaves its error code behind but counts as a successful run, not a
        // failure.
        server.paused = true;
        pair(AppRun.ORIGIN, AppRun.TOKEN);
        assertEquals("VOICE_DEVICE_SYNC_PAUSED", preferences.getString("last-error", ""));
        assertEquals(WorkInfo.State.SUCCEEDED, immediateWork().getState());

        // An upload the server partly holds resumes from its next_offset.
        server.paused = false;
        // Starts the upload by hand: a capture with the file's SHA-256, then the first 1,000 of
        // its 4,000 bytes, so the next sync only sends the rest.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(recording));
        JSONObject upload = new JSONObject(request("/captures", "POST", ("{\"title\":\"voice.m4a\",\"mime_type\":\"audio/mp4\","
            + "\"byte_size\":4000,\"sha256\":\"" + sha + "\"}").getBytes(StandardCharsets.UTF_8))).getJSONObject("upload");
        request("/uploads/" + upload.getString("upload_id") + "?offset=0", "PUT", Arrays.copyOf(recording, 1_000));
        assertEquals(1, syncNow().getInt("lastUploadedCount"));
        assertArrayEquals(recording, server.files.get("voice.m4a"));

        // Records another file and pairs again with the responder's origin on port 8444, so every
        // request gets the status and body set below.
        record("other.m4a", 5_000);
        pair("https://localhost:8444", AppRun.TOKEN);
        // Each entry is status:body, so 503:{} gives 503 and {}; both answers leave the immediate
        // work ENQUEUED for a retry after its first attempt.
        for (String answer : new String[] {"503:{}", "409:{\"error\":\"VOICE_UPLOAD_BUSY\"}"}) {
            status = Integer.parseInt(answer.substring(0, 3));
            body = answer.substring(4);
            respond();
            syncNow();
            assertEquals(WorkInfo.State.ENQUEUED, immediateWork().getState());
            assertEquals(1, immediateWork().getRunAttemptCount());
        }
        assertEquals("VOICE_UPLOAD_BUSY", preferences.getString("last-error", ""));
        status = 400;
        // free text is no safe code, so the error falls back to VOICE_FOLDER_HTTP_400, and a 400
        // fails the work instead of retrying it.
        body = "{\"error\":\"free text\"}";
        syncNow();
        assertEquals(WorkInfo.State.FAILED, immediateWork().getState());
        assertEquals("VOICE_FOLDER_HTTP_400", preferences.getString("last-error", ""));

        context.getContentResolver().releasePersistableUriPermission(Uri.parse(preferences.getString("folder-uri", "")),
            android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        syncNow();
        assertEquals(WorkInfo.State.FAILED, immediateWork().getState());
        assertEquals("VOICE_FOLDER_PERMISSION_REVOKED", preferences.getString("last-error", ""));
    }

    @Test
    public void contractRulesPickAudioStableFilesAndSafeCodes() {
        // A mime type starting with audio/ in any case is enough; otherwise the name decides, and
        // a.m4a.txt counts by its last extension.
        assertTrue(VoiceFolderSyncContract.isAudio("AUDIO/X-Custom", "a.bin"));
        assertTrue(VoiceFolderSyncContract.isAudio(null, "A.FLAC"));
        assertFalse(VoiceFolderSyncContract.isAudio("text/plain", "a.m4a.txt"));
        assertFalse(VoiceFolderSyncContract.isAudio(null, null));
        // VOICE_AB and the lowercase VOICE_abc fall back to F, while VOICE_ABC is kept.
        assertEquals("VOICE_ABC", VoiceFolderSyncContract.safeErrorCode("VOICE_ABC", "F"));
        assertEquals("F", VoiceFolderSyncContract.safeErrorCode("VOICE_AB", "F"));
        assertEquals("F", VoiceFolderSyncContract.safeErrorCode("VOICE_abc", "F"));
        // An audio/x-m4a type is kept as given, while Audio/MP4 on an .mp3 name gives audio/mpeg;
        // with no type, .OPUS maps to audio/ogg and .aac to audio/mp4.
        assertEquals("audio/x-m4a", VoiceFolderSyncContract.normalizedMime("audio/x-m4a", "a.mp3"));
        assertEquals("audio/mpeg", VoiceFolderSyncContract.normalizedMime("Audio/MP4", "a.mp3"));
        assertEquals("audio/ogg", VoiceFolderSyncContract.normalizedMime(null, "a.OPUS"));
        assertEquals("audio/mp4", VoiceFolderSyncContract.normalizedMime(null, "a.aac"));
        // True for 5 and 7 seen twice; false when the first value is 0 or when either value
        // changes.
        assertTrue(VoiceFolderSyncContract.isStable(5, 7, 5, 7));
        assertFalse(VoiceFolderSyncContract.isStable(0, 7, 0, 7));
        assertFalse(VoiceFolderSyncContract.isStable(5, 7, 6, 7));
        assertFalse(VoiceFolderSyncContract.isStable(5, 7, 5, 8));
    }

    @Test
    public void journalKeepsTheNewestFingerprintsInOrder() {
        // With a limit of 2 the two starting lines are gone; re-adding a moves it to the end, and
        // adding c drops the oldest entry, a.
        String a = "a".repeat(64), b = "b".repeat(64), c = "c".repeat(64);
        String journal = VoiceSyncJournal.add(VoiceSyncJournal.add("junk\n" + "A".repeat(64), a, 2), b, 2);
        assertEquals(a + "\n" + b, journal);
        assertEquals(b + "\n" + a, VoiceSyncJournal.add(journal, a, 2));
        assertEquals(b + "\n" + c, VoiceSyncJournal.add(journal, c, 2));
        assertTrue(VoiceSyncJournal.contains(journal, a));
        assertFalse(VoiceSyncJournal.contains(journal, c));
        assertEquals(0, VoiceSyncJournal.size(null));
    }

    /**
     * Starts the responder only once; later calls return at once, and it stays up for the rest of
     * the run.
     */
    private static synchronized void respond() throws Exception {
        if (responder != null) return;
        responder = NotesServer.https(8444, System.getProperty("notes.keystore"), "changeit".toCharArray());
        responder.createContext("/", exchange -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        responder.start();
    }

    /**
     * Sends to /api/voice-mobile with the path as a query parameter, the bearer token and the
     * Origin header; a non-2xx answer makes getInputStream throw.
     */
    private static String request(String path, String method, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.ORIGIN + "/api/voice-mobile?path="
            + Uri.encode(path)).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + AppRun.TOKEN);
        connection.setRequestProperty("Origin", AppRun.ORIGIN);
        connection.setDoOutput(true);
        try (OutputStream stream = connection.getOutputStream()) {
            stream.write(bytes);
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
