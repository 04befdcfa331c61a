/*
 * Encodes text for upload. encrypt makes AES ciphertext with a fixed built-in key and returns it
 * as Base64, and MD5Encode gives a lowercase hex digest. Both work on UTF-8 bytes and turn a
 * missing algorithm into an IllegalStateException.
 */
package com.base.game.loi.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The log server's encoding: AES with the plug-in's key, then Base64 on one line.
 */
public class EncryptUtil {
    private static final byte[] KEY = "d5Lq8Vw2Nc7Rx4Tm".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String text) {
        try {
            // PKCS5 padding fills out 16-byte blocks, so the ciphertext grows in 16-byte steps as
            // the input grows.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String MD5Encode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Masking with 0xff and using %02x gives two digits for every byte, leading zeros
                // included, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
