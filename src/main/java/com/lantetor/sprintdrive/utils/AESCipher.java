/*
 * Turns text into a Base64 string and back with AES for a given password and salt; encrypt and
 * decrypt each get their Cipher from cipher, which derives the key again on every call.
 */
package com.lantetor.sprintdrive.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with a key derived from a password and a salt (PBKDF2, HMAC-SHA1). encrypt gives
 * Base64 of a random IV followed by the cipher text; decrypt takes that back. Both return null for
 * null input or when the text cannot be processed.
 */
public final class AESCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String plainText, String password, String salt) {
        if (plainText == null) {
            return null;
        }
        try {
            // 16 bytes is the AES block size; a fresh random IV per call makes two encryptions of
            // the same text differ.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plainText.getBytes(UTF8));
            // Layout is IV in bytes 0 to 15, then cipher text; e.g. "hello" (5 bytes) pads to 16,
            // giving 32 bytes and 44 Base64 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String encryptedText, String password, String salt) {
        if (encryptedText == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
            byte[] iv = new byte[16];
            // Input that decodes to fewer than 16 bytes makes this copy throw, and the catch turns
            // that into null.
            System.arraycopy(data, 0, iv, 0, iv.length);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, iv.length, data.length - iv.length);
            return new String(plain, UTF8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static Cipher cipher(int mode, String password, String salt, byte[] iv) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 PBKDF2 iterations give a 128-bit key, hence AES-128; a null password or salt throws
        // here, and the caller's catch returns null.
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(UTF8), 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
