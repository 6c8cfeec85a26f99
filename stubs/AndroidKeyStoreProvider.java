/*
 * The store side only reads, lists and deletes what the generator put in, throws on creation dates
 * and on setting entries, and loses every key when the process ends.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the device's AndroidKeyStore: AES keys generated and kept in memory by alias. */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    private static RuntimeException unsupported() { return new UnsupportedOperationException(); }

    public static final class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public int engineSize() { return KEYS.size(); }
        public void engineLoad(InputStream stream, char[] password) {}
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public Date engineGetCreationDate(String alias) { throw unsupported(); }
        public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw unsupported(); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unsupported(); }
        public void engineSetCertificateEntry(String a, Certificate c) { throw unsupported(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec s)) {
                throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec");
            }
            spec = s;
        }

        protected void engineInit(SecureRandom random) { throw unsupported(); }
        protected void engineInit(int keySize, SecureRandom random) { throw unsupported(); }

        /**
         * Unlike Android's keystore, this ignores the spec's purposes and modes, and getEncoded on
         * the key returns its bytes rather than null.
         */
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
