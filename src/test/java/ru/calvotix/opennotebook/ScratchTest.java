package ru.calvotix.opennotebook;

import android.content.Context;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void work() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        c.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100).putExtra("status", 2).putExtra("plugged", 1));
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "ru.calvotix.opennotebook.androidx-startup");
        var app = AppRun.launch(null);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.net.ConnectivityManager cm = c.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        for (int cap : new int[] {12, 16, 11}) shadowOf(caps).addCapability(cap);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        System.out.println("NET " + cm.getActiveNetworkInfo() + " caps=" + cm.getNetworkCapabilities(cm.getActiveNetwork()) + " metered=" + cm.isActiveNetworkMetered());
        System.out.println("BATT " + c.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)));
        System.out.println("STATUS " + AppRun.call(app, "getStatus", "{}"));
        System.out.println("BAD " + AppRun.call(app, "configure", "{\"serverOrigin\":\"http://x\"}"));
        c.getSharedPreferences("voice-folder-sync", 0).edit().putString("server-origin", "https://notes.example").putString("folder-uri", "content://x/tree/y").commit();
        VoiceFolderSyncWorker.enqueueNow(c);
        for (int i = 0; i < 100; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            var infos = WorkManager.getInstance(c).getWorkInfosForUniqueWork("voice-folder-sync-now").get();
            if (i % 20 == 0) System.out.println("INFO " + infos);
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) { System.out.println("DONE " + infos); break; }
            Thread.sleep(50);
        }
    }
}
