/*
 * AES encryption and decryption in ECB and CBC modes without padding, keyed by a hex string. The
 * byte-array methods do the cipher work. The String methods decode hex input, call the matching
 * byte-array method and return the result as uppercase hex. Every method except the byte-array
 * encrypts reads its key from SpUtil.getInstance().getBtKey(). Exceptions are printed and give a
 * null result.
 */
package com.mivenex.crypto;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEbcHelper {
    private static final String CipherModeCBC = "AES/CBC/NoPadding";
    private static final String CipherMode = "AES/ECB/NoPadding";

    /**
     * A null password counts as empty. Shorter keys are right-padded with '0' to 32 characters
     * before decoding, so "AB12" gets 28 zeros appended. Longer keys are left at their length.
     */
    private static SecretKeySpec createKey(String password) {
        if (password == null)
            password = "";
        for (; password.length() < 32; ) {
            password += "0";
        }
        byte[] data;
        data = Hex.hex2byte(password);
        return new SecretKeySpec(data, "AES");
    }

    /**
     * With NoPadding, clear must be a whole number of 16-byte blocks. Otherwise doFinal throws,
     * and the catch makes this return null.
     */
    public static byte[] encrypt(byte[] clear, String key) {
        byte[] encrypted = null;
        try {
            SecretKeySpec skey = createKey(key);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    public static byte[] encrypt_cbc(byte[] clear, String key) {
        byte[] encrypted = null;
        try {
            SecretKeySpec skey = createKey(key);
            Cipher cipher = Cipher.getInstance(CipherModeCBC);
            // The IV is a fixed 16 zero bytes, the same one decrypt_cbc uses, so the two modes
            // stay interchangeable.
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(new byte[16]));
            encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * If hex decoding throws, clear stays null and the failure surfaces inside encrypt(byte[],
     * String) as a null result.
     */
    public static String encrypt(String source) {
        String key = SpUtil.getInstance().getBtKey();
        byte[] clear = null;
        try {
            clear = Hex.hex2byte(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] output = encrypt(clear, key);
        if(output==null) return null;
        return byte2hex(output);
    }

    public static String encrypt_cbc(String source) {
        String key = SpUtil.getInstance().getBtKey();
        byte[] clear = null;
        try {
            clear = Hex.hex2byte(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byte2hex(encrypt_cbc(clear, key));
    }

    /**
     * The key comes from SpUtil rather than a parameter, so it must match the key used to encrypt.
     */
    public static byte[] decrypt(byte[] source) {
        try {
            String key = SpUtil.getInstance().getBtKey();
            SecretKeySpec skey = createKey(key);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, skey);
            return cipher.doFinal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] decrypt_cbc(byte[] source) {
        try {
            String key = SpUtil.getInstance().getBtKey();
            SecretKeySpec skey = createKey(key);
            Cipher cipher = Cipher.getInstance(CipherModeCBC);
            cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String source) {
        byte[] baBuf = null;
        byte[] output=null;
        try {
            // This decodes with this class's own hex2byte, whereas the encrypt methods use
            // Hex.hex2byte.
            baBuf = hex2byte(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        output = decrypt(baBuf);
        if(output==null) return null;
        return byte2hex(output);
    }

    public static String decrypt_cbc(String source) {
        byte[] baBuf = null;
        byte[] output=null;
        try {
            baBuf = hex2byte(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        output = decrypt_cbc(baBuf);
        if(output==null) return null;
        return byte2hex(output);
    }

    /**
     * Masking with 0xFF turns negative bytes into 0 to 255 before formatting, so (byte)-1 gives
     * "ff". One-digit values get a leading zero, so 10 gives "0a". Together these bytes produce
     * "FF0A".
     */
    public static String byte2hex(byte[] b) {
        StringBuffer hs = new StringBuffer(b.length * 2);
        String stmp = "";
        int len = b.length;
        for (int n = 0; n < len; n++) {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs.append("0").append(stmp);
            else
                hs.append(stmp);
        }
        return (hs.toString().toUpperCase());
    }

    /**
     * A null string, or one shorter than 2, gives an empty array. An odd-length string drops its
     * last character, so "abc" gives {0xAB}. A non-hex pair throws NumberFormatException to the
     * caller.
     */
    private static byte[] hex2byte(String hex) {
        if (null == hex || hex.length() < 2) {
            return new byte[0];
        } else {
            hex = hex.toLowerCase();
            byte[] baSrc = new byte[hex.length() / 2];
            for (int i = 0; i < baSrc.length; i++) {
                int iSrc = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                baSrc[i] = (byte) ((iSrc) & 0xFF);
            }
            return baSrc;
        }
    }
}
