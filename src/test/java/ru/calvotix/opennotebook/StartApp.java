package ru.calvotix.opennotebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Launcher;

/**
 * Starts the app as Android launches it, under Robolectric, and prints what it shows. Not a test: the
 * README's start command runs it with -Dlink (a pairing link), -Dorigin (a saved server origin), -Dnext (a
 * link delivered to the running app) and -Dversion (the release the notes server stand-in announces).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.server().version = System.getProperty("version");
        String origin = System.getProperty("origin", "");
        if (!origin.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("voice-folder-sync", Context.MODE_PRIVATE)
                .edit().putString("server-origin", origin).commit();
        }
        String link = System.getProperty("link", "");
        ActivityController<MainActivity> app = AppRun.launch(link.isEmpty() ? null : link);
        System.out.println("Page: " + AppRun.page(app));
        String next = System.getProperty("next", "");
        if (!next.isEmpty()) {
            Launcher.deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
            System.out.println("Page after the new link: " + AppRun.page(app));
        }
        AlertDialog dialog = AppRun.updateDialog(3000);
        if (dialog == null) {
            System.out.println("Dialog: none");
            return;
        }
        System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle() + ": "
            + ((TextView) dialog.findViewById(android.R.id.message)).getText()
            + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
            + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
    }
}
