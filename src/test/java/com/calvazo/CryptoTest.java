/*
 * Tests the AES and RSA helpers of KeyStoreCrypto against the in-memory key store provider, which
 * is installed once for the whole class. The AES test encrypts by hand with the key store's AES
 * key and an IV saved in PrefsStore, then expects decryptAes to recover the text from its hex. The
 * RSA test expects a round trip through encryptRsa and decryptRsa.
 */
package com.calvazo;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @BeforeClass
    public static void installKeyStore() {
        // the device's key store, as Android has it
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void bvDecryptsStoredHexWithTheKeyStoreKeyAndTheStoredIv() throws Exception {
        PrefsStore.init(RuntimeEnvironment.getApplication());
        new KeyStoreCrypto();
        // A 12-byte IV with a 128-bit tag are the GCM parameters that decryptAes has to rebuild
        // from the stored IV.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        PrefsStore.getInstance().setIv(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyStoreCrypto.getAesKey(), new GCMParameterSpec(128, iv));
        String hex = PrefsStore.bytesToHex(cipher.doFinal("身分證 A123".getBytes(StandardCharsets.UTF_8)));

        assertEquals("身分證 A123", KeyStoreCrypto.decryptAes(hex));
        // Cutting two hex digits drops the first byte, so the GCM tag check fails, and the helper
        // is expected to answer "" rather than throw.
        assertEquals("", KeyStoreCrypto.decryptAes(hex.substring(2)));
    }

    @Test
    public void bvRsaRoundTripsWithTheKeyStorePair() throws Exception {
        new KeyStoreCrypto();
        String encrypted = KeyStoreCrypto.encryptRsa(RuntimeEnvironment.getApplication(), "secret");

        assertEquals("secret", KeyStoreCrypto.decryptRsa(encrypted));
        assertEquals("", KeyStoreCrypto.decryptRsa("bm90IGVuY3J5cHRlZA=="));
    }
}
