package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sets up the device parts that Robolectric lacks, as a device has them before the app starts: an
 * installed WebView, the keystore, a documents provider, a charged battery and a Wi-Fi network, and
 * the app's process start, which creates the providers in its manifest (WorkManager's start-up).
 */
public final class Device {
    private Device() {}

    public static void setUp() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        ProviderInfo documents = new ProviderInfo();
        documents.authority = LocalDocumentsProvider.AUTHORITY;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.Front.class).create(documents);

        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // Each run is a new process: nothing is left of the last one's WorkManager and start-up.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(),
            PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : self.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                .create(provider);
        }
    }
}
