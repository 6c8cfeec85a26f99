package ru.calvotix.opennotebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;
import stubs.Launcher;
import stubs.NotesServer;

/** Runs the app as Android and the notes server's page do: shared by the tests and StartApp. */
final class AppRun {
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456";
    static final String ORIGIN = "https://notes.example";
    private static NotesServer server;

    private AppRun() {}

    /** The notes server stand-in, on port 443 of this machine, where the hosts file points notes.example. */
    static synchronized NotesServer server() throws Exception {
        if (server == null) {
            server = new NotesServer(TOKEN, ORIGIN);
            server.start(443, System.getProperty("notes.keystore"), "changeit".toCharArray());
        }
        return server;
    }

    static ActivityController<MainActivity> launch(String link) {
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

    /** Waits for the background update check to show its dialog; null when none shows in time. */
    static AlertDialog updateDialog(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) return dialog;
        }
        return null;
    }
}
