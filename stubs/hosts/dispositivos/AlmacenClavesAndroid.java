/*
 * Registers a JCA provider named AndroidKeyStore whose AES key generator and key store share one
 * static map from alias to key, so keys exist only in memory and only for this JVM.
 */
package dispositivos;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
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

/**
 * Stand-in for the device keystore: the JCA provider "AndroidKeyStore" that MasterKeys and
 * EncryptedSharedPreferences (Tink) use. It generates AES keys under the alias of a
 * KeyGenParameterSpec and keeps them in memory; the ciphers that use them are the JVM's.
 * Tests install it with instalar().
 */
public final class AlmacenClavesAndroid extends Provider {

    static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    public AlmacenClavesAndroid() {
        super("AndroidKeyStore", "1.0", "Almacén de claves del dispositivo (sustituto)");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", GeneradorAes.class.getName());
    }

    /** Registers the provider (again, for the classes of the running test). */
    public static void instalar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenClavesAndroid());
    }

    public static final class GeneradorAes extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom azar = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore necesita un KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            if (random != null) azar = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore necesita un KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            azar.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded returns its bytes, unlike
            // Android's keystore, which never exposes key material; the spec's purposes and block
            // modes are not enforced here.
            SecretKey clave = new SecretKeySpec(bytes, "AES");
            CLAVES.put(alias, clave);
            return clave;
        }
    }

    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Returns the time of this call rather than when the key was made, unlike Android, which
         * returns the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return CLAVES.containsKey(alias) ? new Date() : null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            CLAVES.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
