/*
 * Starts the Capacitor web shell, optionally pointed at a server origin, and registers the voice
 * folder sync plugin. The origin is chosen in order: a target saved by onNewIntent, a pairing deep
 * link on the launch intent, then the origin the plugin saved in the "voice-folder-sync"
 * preferences. onNewIntent saves a new target in a static field, strips the link from the intent
 * and recreates the activity, so onCreate reads that target once. A background thread fetches a
 * release manifest and shows a dialog on the UI thread only when it names a strictly newer
 * version.
 */
package ru.calvotix.opennotebook;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String UPDATE_MANIFEST = "https://notes.example/releases/latest.json";
    private static final String DOWNLOAD_PAGE = "https://notes.example/#downloads";
    private static String pendingVoiceTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reading the field and then clearing it means a target from onNewIntent steers only the
        // next onCreate, not later recreations.
        String pairTarget = pendingVoiceTarget;
        pendingVoiceTarget = null;
        if (pairTarget == null) pairTarget = voicePairTarget(getIntent());
        // The stored origin is the "server-origin" value that the plugin's configure writes; an
        // empty string means nothing has been stored.
        if (pairTarget == null) pairTarget = VoiceTargetPolicy.fromStoredOrigin(
            getSharedPreferences("voice-folder-sync", MODE_PRIVATE).getString("server-origin", ""));
        // With no target, the config field is left untouched and the bridge uses its default
        // configuration.
        if (pairTarget != null) {
            config = new CapConfig.Builder(this)
                .setServerUrl(pairTarget)
                .setAllowNavigation(new String[] {"*.ts.net", "notes.example"})
                .create();
        }
        // Plugin registration and the config assignment both come before super.onCreate, because
        // BridgeActivity builds the bridge during that call.
        registerPlugin(VoiceFolderSyncPlugin.class);
        super.onCreate(savedInstanceState);
        // The network request runs off the main thread, where Android forbids network I/O.
        new Thread(this::checkForUpdates).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String pairTarget = voicePairTarget(intent);
        // A non-pairing intent only replaces the current intent; the web view keeps running.
        if (pairTarget == null) { setIntent(intent); return; }
        pendingVoiceTarget = pairTarget;
        // Dropping the data URI keeps the recreated activity from reading the same link as a fresh
        // pairing target.
        Intent cleanIntent = new Intent(intent);
        cleanIntent.setData(null);
        setIntent(cleanIntent);
        recreate();
    }

    private String voicePairTarget(Intent intent) {
        return VoiceTargetPolicy.fromDeepLink(intent == null ? null : intent.getDataString());
    }

    private void checkForUpdates() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(UPDATE_MANIFEST).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "Open-Notebook-Android/" + BuildConfig.VERSION_NAME);
            // Any status other than 200 ends the check without a dialog.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            StringBuilder body = new StringBuilder();
            // readLine drops line breaks, which JSON parsing does not need.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONObject manifest = new JSONObject(body.toString());
            String latest = manifest.optString("version", "");
            // A missing or empty "version" field skips the comparison, so a manifest without a
            // version never prompts.
            if (!latest.isEmpty() && VersionUtils.newer(latest, BuildConfig.VERSION_NAME)) {
                runOnUiThread(() -> showUpdate(latest));
            }
        } catch (Exception ignored) {
            // Update check is best effort; failures are silent.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showUpdate(String version) {
        // The check can finish after the user has left, and showing a dialog on a finishing
        // activity would fail.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle("Доступно обновление")
            .setMessage("Версия " + version + " готова к загрузке. "
                + "Android установит её поверх текущей версии.")
            .setPositiveButton("Скачать", (dialog, which) -> startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(DOWNLOAD_PAGE)
            )))
            .setNegativeButton("Позже", null)
            .show();
    }
}
