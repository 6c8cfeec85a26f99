package ru.calvotix.opennotebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.FolderPicker;
import stubs.Launcher;
import stubs.NotesServer;

/** Runs the app as Android and the notes server's page do: shared by the tests and StartApp. */
final class AppRun {
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
    static final String ORIGIN = "https://notes.example";
    private static NotesServer server;
    private static int calls;

    private AppRun() {}

    /** The notes server stand-in, on port 443 of this machine, where the hosts file points notes.example. */
    static synchronized NotesServer server() throws Exception {
        if (server == null) {
            server = new NotesServer(TOKEN, ORIGIN);
            server.start(443, System.getProperty("notes.keystore"), "changeit".toCharArray());
        }
        return server;
    }

    static ActivityController<MainActivity> launch(String link) throws Exception {
        Device.setUp();
        return Launcher.launch(MainActivity.class, link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    static String pairingLink(String target) {
        return "open-notebook://voice-phone#target=" + Uri.encode(target);
    }

    static String page(ActivityController<MainActivity> app) {
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    /**
     * Calls the plugin as the page's script does: a message to the bridge's androidBridge interface, answered
     * through window.Capacitor.fromNative(...). Returns that answer.
     */
    static JSONObject call(ActivityController<MainActivity> app, String method, String options) throws Exception {
        return answer(app, post(app, method, options));
    }

    static String post(ActivityController<MainActivity> app, String method, String options) {
        String callbackId = String.valueOf(++calls);
        ((MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"VoiceFolderSync\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    static JSONObject answer(ActivityController<MainActivity> app, String callbackId) throws Exception {
        WebView webView = app.get().getBridge().getWebView();
        JSONObject answer = idleUntil(10000, () -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
            JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
            return callbackId.equals(reply.getString("callbackId")) ? reply : null;
        });
        if (answer == null) throw new AssertionError("no answer to call " + callbackId);
        return answer;
    }

    /** Calls chooseFolder and answers the system folder picker with the folder, or cancels it when null. */
    static JSONObject chooseFolder(ActivityController<MainActivity> app, File folder) throws Exception {
        String callbackId = post(app, "chooseFolder", "{}");
        // The picker opens once the plugin's call, on its own thread, has launched it.
        idleUntil(10000, () -> shadowOf(app.get()).peekNextStartedActivityForResult());
        FolderPicker.answer(app.get(), folder);
        return answer(app, callbackId);
    }

    /** Waits until WorkManager has run every sync that is due now; the next ones wait for later. */
    static void settle() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        if (idleUntil(20000, () -> {
            long due = System.currentTimeMillis() + 5000;
            return workManager.getWorkInfosByTag(VoiceFolderSyncWorker.class.getName()).get().stream().allMatch(work ->
                    work.getState().isFinished() || work.getState() == WorkInfo.State.ENQUEUED
                        && work.getNextScheduleTimeMillis() > due) ? Boolean.TRUE : null;
        }) == null) throw new AssertionError("sync work did not settle");
    }

    /** Waits for the background update check to show its dialog; null when none shows in time. */
    static AlertDialog updateDialog(long millis) throws Exception {
        return idleUntil(millis, () -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Runs the main looper until check answers something, for at most millis; null when time runs out. */
    private static <T> T idleUntil(long millis, Callable<T> check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) return value;
        }
        return null;
    }
}
