package com.telvator.bfglib.bfgpurchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The purchase code's cryptography: decryption of data with a password, and the values derived
 * from the app's identity that serve as passwords (genPublicKey) and verification modes (genVmode...).
 */
public class bfgCrypto {

    // The PBE parameters bfgUtils uses for its data.
    private static final byte[] kPBEsalt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final int kPBEcount = 10;

    /**
     * @return data decrypted with PBEWithMD5AndDES under the password key, or null when it cannot be
     *         decrypted with it.
     */
    public static byte[] decryptData(byte[] data, char[] key) {
        try {
            SecretKey secret = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, secret, new PBEParameterSpec(kPBEsalt, kPBEcount));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] genPublicKey(byte[] appIdentifier, byte[] udid, byte[] constKey) {
        return derive("key", appIdentifier, udid, constKey);
    }

    public byte[] genVmodeOne(byte[] appIdentifier, byte[] key1, byte[] key2) {
        return derive("vmode1", appIdentifier, key1, key2);
    }

    public byte[] genVmodeTwo(byte[] appIdentifier, byte[] key1, byte[] key2) {
        return derive("vmode2", appIdentifier, key1, key2);
    }

    public byte[] genVmodeThree(byte[] appIdentifier, byte[] key1, byte[] key2) {
        return derive("vmode3", appIdentifier, key1, key2);
    }

    /** The SHA-256 of the label and the parts, as hexadecimal text. */
    private static byte[] derive(String label, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(label.getBytes());
            for (byte[] part : parts) {
                digest.update((byte) 0);
                if (part != null) {
                    digest.update(part);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().getBytes();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
