package stubs;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/** Sets up the device parts that Robolectric lacks, as a device has them before the app starts. */
public final class Device {
    private Device() {}

    public static void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
