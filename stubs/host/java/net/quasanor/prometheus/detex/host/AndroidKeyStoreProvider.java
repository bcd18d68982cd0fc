// Host stand-in for the device keystore: a JCA provider named "AndroidKeyStore", which Robolectric
// does not have. It offers the KeyStore "AndroidKeyStore" and the KeyGenerator "AES" that Enctiptor
// uses; a generated AES key is kept under the alias of its KeyGenParameterSpec, in memory and in
// the file named by the system property detex.host.keystore (default target/host-keystore), so
// credentials saved in one run of the app decrypt in the next. The host side installs it before
// the app runs: Security.addProvider(new AndroidKeyStoreProvider()).
package net.quasanor.prometheus.detex.host;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Host stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    // alias -> Base64 of the AES key
    private static final Properties keys = new Properties();
    private static boolean loaded;

    private static File file() {
        return new File(System.getProperty("detex.host.keystore", "target/host-keystore"));
    }

    private static synchronized void load() throws IOException {
        if (!loaded && file().exists()) {
            try (Reader reader = new FileReader(file())) {
                keys.load(reader);
            }
        }
        loaded = true;
    }

    private static synchronized void save(String alias, SecretKey key) throws IOException {
        load();
        // The key's raw bytes are written in Base64 to a plain properties file, whereas the device
        // keystore never hands out the material of its secret keys, whose getEncoded gives null.
        keys.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded()));
        File file = file().getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            keys.store(writer, "AES keys of the host keystore stand-in");
        }
    }

    private static synchronized SecretKey key(String alias) {
        String encoded = keys.getProperty(alias);
        return encoded == null ? null : new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            load();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return key(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return key(alias) != null;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (AndroidKeyStoreProvider.class) {
                return Collections.enumeration(keys.stringPropertyNames());
            }
        }

        @Override
        public int engineSize() {
            synchronized (AndroidKeyStoreProvider.class) {
                return keys.size();
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AES KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AES KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            // Android's keystore deletes an entry by its alias, while this stub throws for every
            // delete.
            throw new UnsupportedOperationException("keys are not deleted");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore saves itself");
        }
    }

    // Initialised with an android.security.keystore.KeyGenParameterSpec, read by reflection: the
    // spec's class comes from Robolectric's android-all, in its own class loader.
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                // Only the alias and the key size are read here, so the purposes, block modes,
                // paddings and user-authentication settings in the spec are ignored, while the
                // device keystore enforces them each time the key is used.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                keySize = size > 0 ? size : 128;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed", e);
            }
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            try {
                save(alias, key);
            } catch (IOException e) {
                throw new IllegalStateException("could not save the key to " + file(), e);
            }
            return key;
        }
    }
}
