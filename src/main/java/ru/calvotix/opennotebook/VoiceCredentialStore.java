/*
 * Stores the voice device token encrypted with AES-GCM under a key held in the Android Keystore.
 * The result is saved in the given preferences as "v1:" followed by the Base64 IV and Base64
 * ciphertext joined by colons. read decrypts that entry. If only a plaintext "device-token" entry
 * exists, read re-encrypts it and removes the plaintext. Each key lookup goes through key(), which
 * creates the Keystore key on first use.
 */
package ru.calvotix.opennotebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class VoiceCredentialStore {
    private static final String KEY_ALIAS = "open-notebook-voice-device-v1";
    private static final String ENCRYPTED_TOKEN = "device-token-encrypted-v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    private VoiceCredentialStore() {}

    /**
     * commit is synchronous, so a failed save becomes an exception here instead of being lost. The
     * same edit removes any plaintext copy.
     */
    static void write(Context context, SharedPreferences preferences, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates a fresh one on each call; getIV reads it back
        // so it can be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        String encoded = "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        if (!preferences.edit().putString(ENCRYPTED_TOKEN, encoded).remove("device-token").commit()) {
            throw new IllegalStateException("VOICE_FOLDER_CREDENTIAL_WRITE_FAILED");
        }
    }

    /**
     * Never throws and returns an empty string on any failure. A stored encrypted value that fails
     * to decrypt also returns empty, without falling back to the plaintext entry.
     */
    static String read(Context context, SharedPreferences preferences) {
        String value = preferences.getString(ENCRYPTED_TOKEN, "");
        if (!value.isEmpty()) {
            try { return decrypt(value); } catch (Exception error) { return ""; }
        }
        String migrated = preferences.getString("device-token", "");
        if (migrated.isEmpty()) return "";
        // Migration: the plaintext token is returned only if it was encrypted and saved, which
        // also deletes the plaintext entry.
        try {
            write(context, preferences, migrated);
            return migrated;
        } catch (Exception error) {
            return "";
        }
    }

    static void clear(SharedPreferences preferences) {
        // apply writes asynchronously, but the in-memory preferences reflect the removal at once.
        preferences.edit().remove(ENCRYPTED_TOKEN).remove("device-token").apply();
    }

    static boolean storesPlaintext(SharedPreferences preferences) {
        return preferences.contains("device-token");
    }

    private static String decrypt(String value) throws Exception {
        // The -1 limit keeps empty trailing fields, so a value such as "v1:abc:" still splits into
        // exactly three parts before the Base64 step.
        String[] parts = value.split(":", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
            throw new IllegalArgumentException("VOICE_FOLDER_CREDENTIAL_INVALID");
        }
        byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(parts[2], Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag that encryption appended with the Keystore key's
        // default GCM settings.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance(ANDROID_KEYSTORE);
        // A Keystore must be loaded before entries can be queried; null means there is no password
        // or input stream.
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(KEY_ALIAS, null);
        // The key is created once and reused under a fixed alias, so every stored token depends on
        // that single Keystore entry.
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }
}
