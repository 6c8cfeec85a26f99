/*
 * Calls the VoiceFolderSync plugin the way the page does, through AppRun.call, and checks what
 * each call leaves in the voice-folder-sync preferences, the persisted folder grants and
 * WorkManager. Each test first launches a fresh unpaired activity and then sends a low battery
 * broadcast. Configure, chooseFolder, getStatus, disconnectFolder and clearCredentials are
 * checked, along with VoiceCredentialStore's encryption and how it reads broken or keyless values.
 */
package ru.calvotix.opennotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoiceFolderSyncPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the plugin writes, so the assertions read its keys directly.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("voice-folder-sync", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> app;

    @Before
    public void start() throws Exception {
        app = AppRun.launch(null);
        // A low battery holds back the sync work, so that these calls find it as they left it.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("scale", 100));
    }

    /**
     * Builds the configure options by string concatenation with no escaping, so the arguments must
     * not contain quotes or backslashes.
     */
    static String configure(String origin, String token, String policy) {
        return "{\"serverOrigin\":\"" + origin + "\",\"token\":\"" + token + "\",\"networkPolicy\":\"" + policy + "\"}";
    }

    /**
     * First WorkInfo of the unique work; throws IndexOutOfBoundsException if that name was never
     * enqueued.
     */
    private WorkInfo work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0);
    }

    @Test
    public void configureStoresTheEncryptedTokenAndSchedulesSync() throws Exception {
        JSONObject answer = AppRun.call(app, "configure", configure("https://home.ts.net", AppRun.TOKEN, "wifi_only"));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("secureCredentials"));
        String stored = preferences.getString("device-token-encrypted-v1", "");
        // The stored value has the form v1:<base64>:<base64> and must not contain the token
        // itself, while VoiceCredentialStore.read still returns the token.
        assertTrue(stored.matches("v1:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") && !stored.contains(AppRun.TOKEN));
        assertEquals(AppRun.TOKEN, VoiceCredentialStore.read(context, preferences));
        assertEquals("https://home.ts.net", preferences.getString("server-origin", ""));
        // The wifi_only policy becomes an UNMETERED network constraint on both the periodic and
        // the immediate work.
        assertEquals(NetworkType.UNMETERED, work(VoiceFolderSyncWorker.PERIODIC_WORK).getConstraints().getRequiredNetworkType());
        assertEquals(NetworkType.UNMETERED, work(VoiceFolderSyncWorker.IMMEDIATE_WORK).getConstraints().getRequiredNetworkType());

        // Each option set breaks one rule: an http scheme, a path, a trailing slash, a short
        // token, an unknown policy; all get the same error code, and the options string serves as
        // the assertion message.
        for (String bad : new String[] {configure("http://home.ts.net", AppRun.TOKEN, "any"),
                configure("https://home.ts.net/x", AppRun.TOKEN, "any"), configure("https://home.ts.net/", AppRun.TOKEN, "any"),
                configure("https://home.ts.net", "short", "any"), configure("https://home.ts.net", AppRun.TOKEN, "never")}) {
            assertEquals(bad, "VOICE_FOLDER_CONFIG_INVALID", AppRun.call(app, "configure", bad).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void chooseFolderKeepsTheChosenFolderWithAReadGrant() throws Exception {
        AppRun.call(app, "configure", configure("https://home.ts.net", AppRun.TOKEN, "any"));
        // createTempDirectory adds a random suffix to Recordings, so the expected folderName is
        // taken from the folder itself.
        File folder = Files.createTempDirectory("Recordings").toFile();
        JSONObject answer = AppRun.chooseFolder(app, folder);
        assertTrue(answer.getJSONObject("data").getBoolean("configured"));
        assertEquals(folder.getName(), answer.getJSONObject("data").getString("folderName"));
        assertEquals(preferences.getString("folder-uri", ""),
            context.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());

        // A null folder cancels the picker, and the call answers VOICE_FOLDER_NOT_SELECTED as an
        // error.
        assertEquals("VOICE_FOLDER_NOT_SELECTED", AppRun.chooseFolder(app, null).getJSONObject("error").getString("message"));
    }

    @Test
    public void getStatusMigratesALegacyPlaintextToken() throws Exception {
        // Seeds a legacy plaintext device-token and a folder uri so getStatus finds a configured
        // pairing; afterwards the token is stored only in encrypted form.
        preferences.edit().putString("device-token", AppRun.TOKEN).putString("folder-uri", "content://stubs.documents/tree/x").commit();
        JSONObject status = AppRun.call(app, "getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("configured"));
        assertTrue(status.getBoolean("secureCredentials"));
        assertFalse(preferences.contains("device-token"));
        assertEquals(AppRun.TOKEN, VoiceCredentialStore.read(context, preferences));
        // These status keys are present even though no sync has run.
        for (String key : new String[] {"folderName", "lastDiscoveredCount", "lastUploadedCount", "journalEntries"}) {
            assertTrue(key, status.has(key));
        }
    }

    @Test
    public void disconnectFolderReleasesTheFolderAndKeepsTheToken() throws Exception {
        JSONObject status = pairedThen("disconnectFolder");
        assertFalse(status.getBoolean("configured"));
        assertTrue(status.getBoolean("secureCredentials"));
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, work(VoiceFolderSyncWorker.PERIODIC_WORK).getState());
    }

    @Test
    public void clearCredentialsDeletesTokenSettingsAndWork() throws Exception {
        JSONObject status = pairedThen("clearCredentials");
        assertFalse(status.getBoolean("secureCredentials"));
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
        // Every pairing key is removed, not only the token.
        assertFalse(preferences.contains("device-token-encrypted-v1") || preferences.contains("server-origin")
            || preferences.contains("network-policy") || preferences.contains("folder-uri"));
        assertEquals(WorkInfo.State.CANCELLED, work(VoiceFolderSyncWorker.PERIODIC_WORK).getState());
        assertEquals(WorkInfo.State.CANCELLED, work(VoiceFolderSyncWorker.IMMEDIATE_WORK).getState());
    }

    @Test
    public void credentialStoreReadsATamperedValueOrALostKeyAsEmpty() throws Exception {
        VoiceCredentialStore.write(context, preferences, AppRun.TOKEN);
        String stored = preferences.getString("device-token-encrypted-v1", "");
        // Replacing the last four base64 characters with AAA= corrupts the second segment; read
        // then gives an empty string instead of throwing.
        preferences.edit().putString("device-token-encrypted-v1", stored.substring(0, stored.length() - 4) + "AAA=").commit();
        assertEquals("", VoiceCredentialStore.read(context, preferences));
        // Dropping the second segment leaves a malformed value, which is also read as empty.
        preferences.edit().putString("device-token-encrypted-v1", "v1:" + stored.split(":")[1]).commit();
        assertEquals("", VoiceCredentialStore.read(context, preferences));

        // With both an encrypted value and a legacy device-token present, read returns the
        // decrypted token, not the legacy one.
        preferences.edit().putString("device-token-encrypted-v1", stored).putString("device-token", "legacy").commit();
        assertEquals(AppRun.TOKEN, VoiceCredentialStore.read(context, preferences));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Deleting the key under this alias makes the encrypted value unreadable, so read returns
        // empty; storesPlaintext is then true while the legacy device-token from above is still
        // stored.
        keys.deleteEntry("open-notebook-voice-device-v1");
        assertEquals("", VoiceCredentialStore.read(context, preferences));
        assertTrue(VoiceCredentialStore.storesPlaintext(preferences));
    }

    /** Configures, chooses a folder, then makes the call; answers its status. */
    private JSONObject pairedThen(String method) throws Exception {
        AppRun.call(app, "configure", configure("https://home.ts.net", AppRun.TOKEN, "any"));
        AppRun.chooseFolder(app, Files.createTempDirectory("Recordings").toFile());
        return AppRun.call(app, method, "{}").getJSONObject("data");
    }
}
