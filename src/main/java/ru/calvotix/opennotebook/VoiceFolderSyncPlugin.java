/*
 * Exposes the voice folder sync to the web layer as a Capacitor plugin named "VoiceFolderSync".
 * Settings live in the private "voice-folder-sync" preferences: server origin, network policy,
 * folder URI and the token through VoiceCredentialStore. MainActivity also reads the origin from
 * there. Calls that change settings schedule or cancel VoiceFolderSyncWorker jobs through
 * WorkManager. Every successful call resolves with the same snapshot built by status(), which also
 * reports the sync timestamp, error, counts and journal size found in those preferences.
 */
package ru.calvotix.opennotebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VoiceFolderSync")
public class VoiceFolderSyncPlugin extends Plugin {
    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("voice-folder-sync", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // Missing string options default to empty strings, so an absent origin or token fails the
        // checks below.
        String origin = call.getString("serverOrigin", "").trim();
        String token = call.getString("token", "").trim();
        String policy = call.getString("networkPolicy", "any");
        // The origin must be https with a host only, with no path, query or fragment. The token
        // must be exactly 43 characters from A-Z, a-z, 0-9, "_" and "-". The policy must be "any"
        // or "wifi_only".
        if (!origin.matches("https://[^/?#]+") || !token.matches("[A-Za-z0-9_-]{43}")
                || (!policy.equals("any") && !policy.equals("wifi_only"))) {
            call.reject("VOICE_FOLDER_CONFIG_INVALID");
            return;
        }
        try {
            SharedPreferences preferences = preferences();
            // The token is saved before the other settings, so a failed encryption leaves the
            // stored origin and policy unchanged.
            VoiceCredentialStore.write(getContext(), preferences, token);
            preferences.edit().putString("server-origin", origin)
                .putString("network-policy", policy)
                .remove("last-error").apply();
            VoiceFolderSyncWorker.schedule(getContext());
            call.resolve(status());
        } catch (Exception error) {
            call.reject("VOICE_FOLDER_CREDENTIAL_WRITE_FAILED", error);
        }
    }

    @PluginMethod
    public void chooseFolder(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The string names the callback method below, so renaming folderChosen requires changing
        // it here as well.
        startActivityForResult(call, intent, "folderChosen");
    }

    @ActivityCallback
    private void folderChosen(PluginCall call, ActivityResult result) {
        // The call can be null when the saved call is not available after the picker returns;
        // there is then nothing to resolve.
        if (call == null) return;
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        if (result.getResultCode() != android.app.Activity.RESULT_OK || uri == null) {
            call.reject("VOICE_FOLDER_NOT_SELECTED");
            return;
        }
        try {
            // Only read access is persisted, so the folder stays readable across restarts without
            // asking again.
            getContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            preferences().edit().putString("folder-uri", uri.toString()).remove("last-error").apply();
            VoiceFolderSyncWorker.schedule(getContext());
            call.resolve(status());
        } catch (SecurityException error) {
            call.reject("VOICE_FOLDER_PERMISSION_FAILED", error);
        }
    }

    @PluginMethod
    public void syncNow(PluginCall call) {
        // Resolves right away with the current snapshot, not with the result of the sync it
        // queues.
        VoiceFolderSyncWorker.enqueueNow(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(status()); }

    @PluginMethod
    public void disconnectFolder(PluginCall call) {
        releaseFolderPermission(preferences());
        // Only the periodic job is cancelled; the token and server settings are kept, so choosing
        // a new folder makes the plugin configured again.
        WorkManager.getInstance(getContext()).cancelUniqueWork("voice-folder-sync-periodic");
        call.resolve(status());
    }

    @PluginMethod
    public void clearCredentials(PluginCall call) {
        SharedPreferences preferences = preferences();
        releaseFolderPermission(preferences);
        VoiceCredentialStore.clear(preferences);
        preferences.edit().remove("server-origin").remove("network-policy").remove("last-error").apply();
        WorkManager.getInstance(getContext()).cancelUniqueWork("voice-folder-sync-periodic");
        // Unlike disconnectFolder, this also cancels a queued immediate sync, because no
        // credentials will remain.
        WorkManager.getInstance(getContext()).cancelUniqueWork("voice-folder-sync-now");
        call.resolve(status());
    }

    private void releaseFolderPermission(SharedPreferences preferences) {
        String uriText = preferences.getString("folder-uri", "");
        if (!uriText.isEmpty()) {
            try {
                getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(uriText),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Permission not held; nothing to release.
            }
        }
        // The stored URI is removed even when releasing failed, so status() then reports the
        // plugin as not configured.
        preferences.edit().remove("folder-uri").remove("last-error").apply();
    }

    private JSObject status() {
        SharedPreferences preferences = preferences();
        JSObject result = new JSObject();
        String uriText = preferences.getString("folder-uri", "");
        // read can re-encrypt a plaintext token, so building a snapshot may write to preferences.
        String token = VoiceCredentialStore.read(getContext(), preferences);
        String name = "";
        if (!uriText.isEmpty()) {
            try {
                DocumentFile folder = DocumentFile.fromTreeUri(getContext(), Uri.parse(uriText));
                // An unreadable or revoked folder gives an empty name instead of failing the whole
                // snapshot.
                name = folder == null || folder.getName() == null ? "" : folder.getName();
            } catch (RuntimeException ignored) {
                name = "";
            }
        }
        // "configured" needs a folder and a readable token; the stored origin is not checked.
        result.put("configured", !uriText.isEmpty() && !token.isEmpty());
        // The folder name is cut to at most 80 characters before it is returned.
        result.put("folderName", name.length() > 80 ? name.substring(0, 80) : name);
        result.put("lastSyncAt", preferences.getString("last-sync-at", null));
        result.put("lastError", preferences.getString("last-error", null));
        result.put("lastDiscoveredCount", preferences.getInt("last-discovered-count", 0));
        result.put("lastUploadedCount", preferences.getInt("last-uploaded-count", 0));
        result.put("journalEntries", VoiceSyncJournal.size(preferences.getString("synced-fingerprints-v1", "")));
        // True only when a token decrypts or migrates and no plaintext entry is left in
        // preferences.
        result.put("secureCredentials", !token.isEmpty() && !VoiceCredentialStore.storesPlaintext(preferences));
        return result;
    }
}
