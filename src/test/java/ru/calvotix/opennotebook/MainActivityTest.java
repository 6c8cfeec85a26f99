/*
 * Launches MainActivity through AppRun and checks which page its WebView loads: the bundled page
 * when unpaired, a verified voice page from a pairing link, or the saved origin's voice page.
 * Other tests cover recreation on a new pairing link, the update dialog for a newer release, and
 * the pure rules of VoiceTargetPolicy and VersionUtils.
 */
package ru.calvotix.opennotebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void unpairedStartLoadsTheBundledPageWithThePluginRegistered() throws Exception {
        ActivityController<MainActivity> app = AppRun.launch(null);
        assertEquals("https://localhost", AppRun.page(app));
        assertTrue(app.get().getBridge().getPlugin("VoiceFolderSync") != null);
    }

    @Test
    public void pairingLinkLoadsTheVerifiedVoicePage() throws Exception {
        // An https target on a ts.net host is loaded as given; the same kind of link with an http
        // target is refused, and the app falls back to the bundled page.
        assertEquals("https://home.tail1.ts.net/voice-phone",
            AppRun.page(AppRun.launch(AppRun.pairingLink("https://home.tail1.ts.net/voice-phone"))));
        assertEquals("https://localhost", AppRun.page(AppRun.launch(AppRun.pairingLink("http://home.ts.net/voice-phone"))));
    }

    @Test
    public void pairedAppReopensTheSavedOrigin() throws Exception {
        // commit() writes synchronously, so the saved origin is in place before the launch reads
        // it; the activity adds /voice-phone to it.
        RuntimeEnvironment.getApplication().getSharedPreferences("voice-folder-sync", Context.MODE_PRIVATE)
            .edit().putString("server-origin", "https://notes-server.example:8443").commit();
        assertEquals("https://notes-server.example:8443/voice-phone", AppRun.page(AppRun.launch(null)));
    }

    @Test
    public void newPairingLinkRecreatesTheRunningActivityOntoTheNewPage() throws Exception {
        ActivityController<MainActivity> app = AppRun.launch(null);
        MainActivity first = app.get();
        Intent other = new Intent(Intent.ACTION_SEND);
        Launcher.deliver(app, other);
        assertEquals(other, app.get().getIntent());
        assertEquals(first, app.get());

        Launcher.deliver(app, new Intent(Intent.ACTION_VIEW,
            android.net.Uri.parse(AppRun.pairingLink("https://phone.ts.net:443/voice-phone"))));
        // A pairing link, unlike the ACTION_SEND above, destroys the first activity, loads the new
        // page, and leaves the new activity an intent with no data.
        assertTrue(first.isDestroyed());
        assertEquals("https://phone.ts.net:443/voice-phone", AppRun.page(app));
        assertNull(app.get().getIntent().getData());
    }

    @Test
    public void updateCheckShowsTheDialogOnlyForANewerRelease() throws Exception {
        AppRun.server().version = "0.1.0";
        AppRun.launch(null);
        assertNull(AppRun.updateDialog(1500));

        AppRun.server().version = "0.2.0";
        ActivityController<MainActivity> app = AppRun.launch(null);
        AlertDialog dialog = AppRun.updateDialog(10000);
        assertEquals("Версия 0.2.0 готова к загрузке. Android установит её поверх текущей версии.",
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's work finish before the started activity is
        // read; the download link is the server origin plus /#downloads.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent download = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://notes.example/#downloads", download.getDataString());
    }

    @Test
    public void voicePageRulesAcceptOnlyHttpsVoicePagesOnKnownHosts() {
        assertEquals("https://a.ts.net:8443/voice-phone#x",
            VoiceTargetPolicy.fromDeepLink("open-notebook://voice-phone#target=https%3A%2F%2Fa.ts.net%3A8443%2Fvoice-phone%23x"));
        // Each target is refused for one reason: a host that only ends in ts.net without the dot,
        // a query, port 444, a user part, or a path other than /voice-phone.
        for (String target : new String[] {"https://evilts.net/voice-phone", "https://a.ts.net/voice-phone?x=1",
                "https://a.ts.net:444/voice-phone", "https://u@a.ts.net/voice-phone", "https://a.ts.net/other"}) {
            assertNull(target, VoiceTargetPolicy.fromDeepLink(AppRun.pairingLink(target)));
        }
        assertNull(VoiceTargetPolicy.fromDeepLink("open-notebook://other#target=https%3A%2F%2Fa.ts.net%2Fvoice-phone"));
        assertNull(VoiceTargetPolicy.fromDeepLink("open-notebook://voice-phone#x=https%3A%2F%2Fa.ts.net%2Fvoice-phone"));
        assertNull(VoiceTargetPolicy.fromStoredOrigin("https://a.ts.net#x"));
        assertNull(VoiceTargetPolicy.fromStoredOrigin(""));
    }

    @Test
    public void versionRulesTreatMissingAndNonNumericPartsAsZero() {
        // Traces: 1.2 equals 1.2.0 because the missing part is 0; 1.0.3-beta beats 1.0.2 on its
        // third part; 1.x equals 1.0; 0.0.9 loses to 0.1 at the second part, so the 9 never
        // counts.
        assertFalse(VersionUtils.newer("1.2", "1.2.0"));
        assertTrue(VersionUtils.newer("0.2.0", "0.1.0"));
        assertTrue(VersionUtils.newer("1.0.3-beta", "1.0.2"));
        assertFalse(VersionUtils.newer("1.x", "1.0"));
        assertFalse(VersionUtils.newer("0.0.9", "0.1"));
    }
}
