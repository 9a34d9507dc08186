/*
 * Stores string pairs in a named SharedPreferences file, with both keys and values AES-encrypted
 * and Base64-encoded under a key derived from the SHA-256 digest of a password. The constructor
 * builds three ciphers once: a CBC pair for values and an ECB cipher for keys. Keys are encrypted
 * deterministically, so the same plain key always maps to the same stored key, which lets getValue
 * find what putValue wrote. Crypto and encoding failures surface as the unchecked CryptoException.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedPreferences {
    private final SharedPreferences prefs;
    private final boolean encryptionEnabled;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher keyCipher;

    public EncryptedPreferences(Context context, String fileName, String password) {
        try {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] iv = new byte[this.encryptCipher.getBlockSize()];
            // Copies the first block-size bytes (16 for AES) of a fixed string, so every value is
            // encrypted and decrypted with the same IV and no IV is stored.
            System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, this.encryptCipher.getBlockSize());
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            MessageDigest mg = MessageDigest.getInstance("SHA-256");
            mg.reset();
            // SHA-256 yields 32 bytes, so the AES key is 256 bits.
            byte[] keyBytes = mg.digest(password.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
            // 1 and 2 are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
            this.encryptCipher.init(1, secretKeySpec, ivParams);
            this.decryptCipher.init(2, secretKeySpec, ivParams);
            this.keyCipher.init(1, secretKeySpec);
            // Mode 0 is Context.MODE_PRIVATE.
            this.prefs = context.getSharedPreferences(fileName, 0);
            this.encryptionEnabled = true;
        } catch (GeneralSecurityException e) {
            throw new EncryptedPreferences.CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new EncryptedPreferences.CryptoException(e);
        }
    }

    private static String encryptValue(String clearText, Cipher cipher) {
        byte[] encryptedBytes;
        try {
            encryptedBytes = runCipher(cipher, clearText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptedPreferences.CryptoException(e);
        }
        // Flag 2 is Base64.NO_WRAP, which keeps the output on one line; decryptValue decodes with
        // the same flag.
        return Base64.encodeToString(encryptedBytes, 2);
    }

    private static byte[] runCipher(Cipher cipher, byte[] bytes) {
        byte[] encryptedBytes;
        try {
            // doFinal resets the cipher to its initialized state, so each cached cipher can be
            // reused on the next call.
            encryptedBytes = cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new EncryptedPreferences.CryptoException(e);
        }
        return encryptedBytes;
    }

    private String encryptKey(String key) {
        // encryptionEnabled is always true after construction, so keys are always encrypted.
        return this.encryptionEnabled ? encryptValue(key, this.keyCipher) : key;
    }

    private String decryptValue(String cypherText) {
        byte[] bytes = Base64.decode(cypherText, 2);
        byte[] decrypted = runCipher(this.decryptCipher, bytes);
        try {
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EncryptedPreferences.CryptoException(e);
        }
    }

    public final String getValue(String key) {
        // A missing entry returns null rather than an empty string. The key is encrypted twice,
        // and both calls produce the same string.
        return this.prefs.contains(this.encryptKey(key)) ? this.decryptValue(this.prefs.getString(this.encryptKey(key), "")) : null;
    }

    public final void putValue(String key, String value) {
        // A null value deletes the entry, so a later getValue returns null. apply writes to disk
        // asynchronously.
        if (value == null) {
            this.prefs.edit().remove(this.encryptKey(key)).apply();
        } else {
            String keyEncrypted = this.encryptKey(key);
            String valueEncrypted = encryptValue(value, this.encryptCipher);
            this.prefs.edit().putString(keyEncrypted, valueEncrypted).apply();
        }
    }

    /**
     * Wraps checked security and encoding exceptions so that callers need no throws clauses.
     */
    public static final class CryptoException extends RuntimeException {
        public CryptoException(Throwable throwable) {
            super(throwable);
        }
    }
}
