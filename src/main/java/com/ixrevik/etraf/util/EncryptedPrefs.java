/*
 * Keeps string values AES-encrypted in a private SharedPreferences file behind a lazily created
 * singleton. The constructor loads the stored key, or creates one and commits it. The synchronized
 * get and put methods then encrypt or decrypt each value with that key, so calls from different
 * threads run one at a time.
 */
package com.ixrevik.etraf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixrevik.etraf.MainApplication;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String values kept AES-encrypted (CBC, a fresh IV per value) in the app's preferences. The key
 * is made on first use and kept in the same preferences file.
 */
public final class EncryptedPrefs {
    private static final String transformation = "AES/CBC/PKCS5Padding";
    private static final String keyName = "secure_key";
    private static final Charset utf8Charset = Charset.forName("utf-8");

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static EncryptedPrefs instance;

    private final SharedPreferences preferences;
    private final SecretKey key;
    /**
     * One generator, reused for every IV.
     */
    private final SecureRandom random = new SecureRandom();

    private EncryptedPrefs(Context context) {
        preferences = context.getSharedPreferences("PREF_SGYIT_SECURE_DATA", Context.MODE_PRIVATE);
        key = loadKey();
    }

    /**
     * MainApplication.getInstance() must already be set.
     */
    public static synchronized EncryptedPrefs getInstance() {
        if (instance == null) {
            instance = new EncryptedPrefs(MainApplication.getInstance());
        }
        return instance;
    }

    private SecretKey loadKey() {
        // Stored as Base64 (NO_WRAP) of the raw key bytes, as written below.
        String stored = preferences.getString(keyName, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 128-bit key, that is, 16 bytes.
            generator.init(128);
            SecretKey newKey = generator.generateKey();
            // commit(), so that no value is stored under a key that could be lost.
            preferences.edit().putString(keyName, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).commit();
            return newKey;
        } catch (GeneralSecurityException e) {
            // Without an AES provider the constructor fails, so getInstance fails too and no
            // instance is stored.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the key was never stored or its value can't be decrypted.
     */
    public synchronized String getSecureString(String name) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return null;
        }
        try {
            // Layout: the first 16 bytes are the IV and the rest is cipher text. For "abc", the 3
            // bytes pad to 16, plus the IV makes 32 bytes, which is 44 Base64 characters.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), utf8Charset);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A null value removes the key. The stored form is Base64 of the IV followed by the cipher
     * text.
     */
    public synchronized void putSecureString(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(name);
        } else {
            try {
                byte[] iv = new byte[16];
                // A fresh random IV on each write, so the same value stored twice gives different
                // text.
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(value.getBytes(utf8Charset));
                byte[] data = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, data, 0, iv.length);
                System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
                editor.putString(name, Base64.encodeToString(data, Base64.NO_WRAP));
            } catch (GeneralSecurityException e) {
                // Thrown before apply, so the editor is dropped and nothing is changed.
                throw new IllegalStateException(e);
            }
        }
        // apply updates memory at once and writes the file later, so the next getSecureString
        // already sees the new value.
        editor.apply();
    }
}
