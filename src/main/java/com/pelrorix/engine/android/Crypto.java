/*
 * Encrypts and decrypts strings with a symmetric cipher keyed from a seed string, and derives an
 * eight-character device ID. Ciphertext travels as Base64 text. The charset, algorithm name and
 * Base64 flags are mutable fields shared by both directions, so text encrypted under one setting
 * decrypts only under the same settings. Any exception inside encrypt or decrypt, such as a wrong
 * key or bad input, is swallowed and yields null.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Crypto {

    /**
     * Used for the seed bytes in both directions and for the cleartext in encrypt. decrypt,
     * however, builds its result with the platform default charset.
     */
    private String charsetName = "UTF8";
    private String algorithm = "DES";
    private int base64Mode = Base64.DEFAULT;

    public Crypto(){
    }

    /**
     * Reverses encrypt by decoding Base64, building a key from the seed and decrypting. A seed
     * shorter than eight bytes makes DESKeySpec throw, which the catch turns into null, and bytes
     * after the eighth are ignored.
     */
    public String decrypt(String seed, String encrypted) {
        if (seed == null || encrypted == null)
            return null;
        byte[] enc = null;
        String result = null;

        try {
            enc = Base64.decode(encrypted, base64Mode);

            DESKeySpec dks = new DESKeySpec(seed.getBytes(charsetName));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = skf.generateSecret(dks);

            // With only the algorithm name, the provider's default mode and padding apply; they
            // match encrypt's only because both use the same name.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainTextPwdBytes = (cipher.doFinal(enc));

            result = new String(plainTextPwdBytes);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the same key derivation as decrypt, so the seeds "abcdefgh" and "abcdefghXYZ" give
     * identical output for the same text.
     */
    public String encrypt(String seed, String cleartext) {
        if (seed == null || cleartext == null)
            return null;
        String result = null;

        try {
            DESKeySpec dks = new DESKeySpec(seed.getBytes(charsetName));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = skf.generateSecret(dks);

            byte[] clear = cleartext.getBytes(charsetName);

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(clear);
            result = Base64.encodeToString(encrypted, base64Mode);
        } catch (Exception e) {
        }
        return result;

    }


    /**
     * Uses ANDROID_ID unless it is null or equals one fixed value. It then falls back to the
     * telephony device ID, and if that is null, to a constant. Only the first eight characters are
     * returned.
     */
    public String generateID()
    {
        String android_id = Settings.Secure.getString(MainActivity._Instance.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if("9774d56d682e549c".equals(android_id) || android_id == null)
        {
            TelephonyManager tManager = (TelephonyManager) MainActivity._Instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String deviceid = tManager.getDeviceId();
            android_id = (deviceid == null) ? "pelrorix329" : deviceid;
        }
        return android_id.substring(0, 8);
    }

    //GETTERS AND SETTERS
    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getBase64Mode() {
        return base64Mode;
    }

    public void setBase64Mode(int base64Mode) {
        this.base64Mode = base64Mode;
    }
}
