package stubs;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Sets up the device parts that Robolectric lacks, as a device has them before the app starts. */
public final class Device {
    private Device() {}

    public static void setUp() {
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
    }
}
