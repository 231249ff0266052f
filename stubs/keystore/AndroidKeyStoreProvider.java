// Stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM lacks: keys live in
// memory only. Install it as the device has it: Security.addProvider(new AndroidKeyStoreProvider()).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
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

public final class AndroidKeyStoreProvider extends java.security.Provider
{
    /** alias: a SecretKey or a KeyPair, as the device keeps them across KeyStore instances */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<String, Object>();

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    private static String alias(AlgorithmParameterSpec spec)
    {
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    public static final class AesGenerator extends KeyGeneratorSpi
    {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        {
            alias = alias(spec);
        }

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            // Always 32 bytes (AES-256) held as a plain SecretKeySpec, ignoring the spec's key
            // size and purposes; Android uses the size the spec sets, defaults AES to 128 bits,
            // gives keys whose getEncoded returns null and enforces the spec's purposes and modes.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, key);
            return key;
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi
    {
        private String alias;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
        {
            alias = alias(spec);
        }

        @Override
        public void initialize(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair()
        {
            try
            {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                // Always 2048 bits, whatever key size the spec sets, unlike Android, which uses
                // the spec's size.
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(alias, pair);
                return pair;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key of a pair. */
    private static final class KeyCertificate extends Certificate
    {
        private final PublicKey key;

        KeyCertificate(PublicKey key)
        {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey()
        {
            return key;
        }

        @Override
        public byte[] getEncoded()
        {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString()
        {
            return "certificate of " + key.getAlgorithm() + " key";
        }
    }

    public static final class Store extends KeyStoreSpi
    {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
        {
            Object entry = ENTRIES.get(alias);
            if (entry instanceof SecretKey)
            {
                return new KeyStore.SecretKeyEntry((SecretKey) entry);
            }
            // A key pair gives null here, while Android returns a PrivateKeyEntry for it.
            return null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            // Always null, whereas Android reports when the entry was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize()
        {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }
    }
}
