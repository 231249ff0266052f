/*
 * Wraps Android keystore crypto. An AES-GCM key kept under one alias decrypts hex text using an IV
 * from PrefsStore, and an RSA pair under another alias encrypts text to Base64 and decrypts it
 * back. The keystore handle is a static field set by the constructor, so an instance must be built
 * before any static method is used; until then the methods return "" or, for getAesKey, throw.
 * Keys are created on first use, and before API 23 the AES key is derived with Sha1KeyGenerator
 * instead of being stored.
 */
package com.calvazo;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class KeyStoreCrypto {
    private static KeyStore keyStore;

    /**
     * Each construction loads the keystore again and replaces the shared handle; load(null) opens
     * the platform keystore with no password.
     */
    public KeyStoreCrypto() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }


    public static String decryptAes(String encryptedData) {

        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit authentication tag. The IV must be the one used at encryption, or
            // doFinal fails authentication and the method returns "".
            GCMParameterSpec spec = new GCMParameterSpec(128, PrefsStore.getInstance().getIv());
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(), spec);
            byte[] decodedBytes = PrefsStore.hexToBytes(encryptedData);
            final byte[] bytes = cipher.doFinal(decodedBytes);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // Any failure, such as bad hex, a wrong key or a missing keystore handle, gives "",
            // the same value as an empty plaintext.
            return "";
        }
    }

    public static SecretKey getAesKey() throws Exception {
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)
                keyStore.getEntry("MHBSDK_IISIGROUP_COM", null);
        // A stored key is reused, so text encrypted in an earlier run stays decryptable.
        if (secretKeyEntry != null && secretKeyEntry.getSecretKey() != null) {
            return secretKeyEntry.getSecretKey();
        }

        // From API 23 the key is generated inside the keystore for GCM with no padding and stored
        // under the alias, so this branch runs only while the alias holds no key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Create new key if needed
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("MHBSDK_IISIGROUP_COM",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        } else {
            // Before API 23 nothing is stored. The key bytes come from the fixed alias text
            // through hexToBytes and Sha1KeyGenerator, so every call yields the same 32 bytes, an
            // AES-256 key.
            String keyStoreAlias = "AndroidKeyStore";
            byte [] data = Sha1KeyGenerator.generate(hexToBytes(keyStoreAlias));
            return new SecretKeySpec(data, "AES");
        }
    }

    // Fills length/2 bytes, each step pairing a character with the one after it
    private static byte[] hexToBytes(String data){
        int length = data.length();
        int i = 0;
        // Fewer than two characters give an empty array.
        if(length < 2) return new byte[]{};
        int half = data.length()/2;
        byte[] out = new byte[half];
        while (i < half) {
            int index = i / 2;
            int high = Character.digit(data.charAt(i), 16) << 4;
            i++;
            out[index] = (byte) (high + Character.digit(data.charAt(i), 16));
        }
        return out;
    }




    public static String encryptRsa(Context context, String text) {
        try {
            // The pair is made only when the alias is absent; later calls reuse it.
            if (!keyStore.containsAlias("KeyStoreUUID")) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Create new key if needed
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                    keyPairGenerator.initialize(
                            new KeyGenParameterSpec.Builder("KeyStoreUUID",
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .build());
                    keyPairGenerator.generateKeyPair();
                }
                else
                {
                    // Pre-23 keystore pairs need a self-signed certificate, whose validity here
                    // runs from now for 100 years.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 100);

                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias("KeyStoreUUID")
                            .setSubject(new X500Principal("CN=KeyStoreUUID"))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();

                    KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                            "RSA", "AndroidKeyStore");
                    kpg.initialize(spec);
                    kpg.generateKeyPair();
                    }
            }
            // getBytes uses the platform default charset, which decryptRsa's new String also uses.
            // PKCS#1 padding limits the input to the key length minus 11 bytes, e.g. 245 bytes for
            // a 2048-bit key; longer text throws, and the method returns "".
            byte[] encodedBytes = text.getBytes();
            PublicKey publicKey = keyStore.getCertificate("KeyStoreUUID").getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Base64.DEFAULT inserts line breaks, which Base64.decode in decryptRsa accepts.
            String result = Base64.encodeToString(cipher.doFinal(encodedBytes), Base64.DEFAULT);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String decryptRsa(String text)
    {
        try {
            // getKey returns null when the alias holds no key; init then throws, and the method
            // returns "".
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("KeyStoreUUID", null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] inputBytes = Base64.decode(text, Base64.DEFAULT);
            String plainText = new String(cipher.doFinal(inputBytes));
            return plainText;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
