/*
 * Turns a deep link or a stored server origin into an address for the voice-phone page, or null.
 * The address must use https on the default port, 443 or 8443. Its host must end in ".ts.net" or
 * equal PUBLIC_HOST, with no user info or query and a path of exactly /voice-phone. A fragment is
 * allowed only for deep links.
 */
package ru.calvotix.opennotebook;

import java.net.URI;
import java.net.URLDecoder;

final class VoiceTargetPolicy {
    private static final String PUBLIC_HOST = "notes-server.example";

    private VoiceTargetPolicy() {}

    static String fromDeepLink(String rawUri) {
        if (rawUri == null || rawUri.trim().isEmpty()) return null;
        try {
            URI uri = URI.create(rawUri);
            if (!"open-notebook".equals(uri.getScheme()) || !"voice-phone".equals(uri.getHost())) {
                return null;
            }
            String fragment = uri.getRawFragment();
            if (fragment == null || !fragment.startsWith("target=")) return null;
            String decoded = URLDecoder.decode(fragment.substring("target=".length()), "UTF-8");
            return verifiedVoicePage(decoded, true);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String fromStoredOrigin(String storedOrigin) {
        if (storedOrigin == null || storedOrigin.trim().isEmpty()) return null;
        return verifiedVoicePage(storedOrigin + "/voice-phone", false);
    }

    private static String verifiedVoicePage(String value, boolean allowPairingFragment) {
        try {
            URI uri = URI.create(value);
            // The host is lowercased before the suffix and equality checks; a URI with no host
            // compares as empty and fails.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            int port = uri.getPort();
            boolean https = "https".equals(uri.getScheme());
            boolean supportedPort = port == -1 || port == 443 || port == 8443;
            boolean compatibleOrigin = host.endsWith(".ts.net")
                    || PUBLIC_HOST.equals(host);
            boolean compatible = https
                    && uri.getUserInfo() == null
                    && supportedPort
                    && compatibleOrigin
                    && "/voice-phone".equals(uri.getPath())
                    && uri.getQuery() == null;
            if (!compatible || (!allowPairingFragment && uri.getFragment() != null)) {
                return null;
            }
            return uri.toASCIIString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
