/*
 * Provides AES helpers: random hex key generation, and decryption of hex-encoded ciphertext under
 * AES/CBC/PKCS5Padding with a key derived from a text seed. The seed feeds a SHA1PRNG that drives
 * a 128-bit KeyGenerator, so a given seed yields the same key whenever the provider reproduces the
 * seeded sequence. Decryption converts hex to bytes, derives the key and decodes the plaintext
 * bytes with the platform default charset. toHex turns bytes into uppercase hex.
 */
package com.mivenex.crypto;

import android.os.Build;
import android.text.TextUtils;

import com.mivenex.Utils.Hex;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密
 */
public class AESHelper {

    private static final String HEX = "0123456789ABCDEF";

    private static final String CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private static final String AES = "AES";

    private static final String SHA1PRNG = "SHA1PRNG";// SHA1PRNG 随机算法, 4.2以上版本调用方法不同

    /**
     * 生成随机密钥
     */
    public static String generateKey() {
        try {
            SecureRandom localSecureRandom = SecureRandom.getInstance(SHA1PRNG);
            // 20 random bytes become a 40-character uppercase hex string; any failure prints the
            // stack trace and returns null.
            byte[] bytes_key = new byte[20];

            localSecureRandom.nextBytes(bytes_key);
            return toHex(bytes_key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据指定的种子，生成 AES/CBC/PKCS5Padding 的密钥。
     */
    private static byte[] getRawKey(byte[] seed) throws Exception {
        // 获得密钥生成器。
        KeyGenerator kgen = KeyGenerator.getInstance(AES);

        // API 17及以上从 PBKDF2WithHmacSHA1 的提供者获取 SHA1PRNG
        SecureRandom sr = null;
        if (Build.VERSION.SDK_INT >= 17) {
            sr = SecureRandom.getInstance(SHA1PRNG, SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA1").getProvider());
        } else {
            sr = SecureRandom.getInstance(SHA1PRNG);
        }

        // 用种子固定随机序列
        sr.setSeed(seed);

        // 初始化此密钥生成器，使它生成128位密钥
        kgen.init(128, sr);

        // Seeding before first use makes the generated key follow from the seed, which is how
        // encrypt and decrypt reach matching keys from the same seed string.
        SecretKey skey = kgen.generateKey();

        // 转换为AES专用密钥
        byte[] bytes_raw = skey.getEncoded();
        return bytes_raw;
    }

    /**
     * 加密。 使用 AES/CBC/PKCS5Padding 加密方式
     *
     * @see {@link #getRawKey(byte[])}
     */
    @SuppressWarnings("unused")
    private static byte[] encrypt(String seed, byte[] cleartext)
            throws Exception {
        // seed.getBytes() uses the platform default charset, so the derived key for a non-ASCII
        // seed depends on that charset.
        byte[] bytes_raw = getRawKey(seed.getBytes());

        // 转换为AES专用密钥
        SecretKeySpec skeySpec = new SecretKeySpec(bytes_raw, AES);

        // 密钥加密算法转换为密码器对象
        Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);

        // 设置全零初始向量
        byte[] ivBytes = new byte[cipher.getBlockSize()];
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        // 初始化密码器
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

        return cipher.doFinal(cleartext);
    }

    /**
     * 解密。 使用 AES/CBC/PKCS5Padding 加密方式
     *
     * @see {@link #getRawKey(byte[])}
     */
    public static String decrypt(String seed, String encrypted) {

        String toEncrypt;
        try {
            // 加密对象为空值时直接返回
            if (TextUtils.isEmpty(encrypted)) {
                // Null or empty input is returned unchanged, without any decryption.
                return encrypted;
            }

            byte[] rawKey = Hex.hex2byte(encrypted);
            byte[] result = decrypt(seed, rawKey);


            // Bytes are decoded with the platform default charset; any exception, such as a
            // padding failure from a wrong seed, makes the method return null.
            toEncrypt = new String(result);

            return toEncrypt;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密。 使用 AES/CBC/PKCS5Padding 加密方式
     *
     * @throws Exception
     * @see {@link #getRawKey(byte[])}
     */
    private static byte[] decrypt(String seed, byte[] encrypted)
            throws Exception {
        byte[] bytes_raw = getRawKey(seed.getBytes());

        // 转换为AES专用密钥
        SecretKeySpec skeySpec = new SecretKeySpec(bytes_raw, AES);

        // 密钥加密算法转换为密码器对象
        Cipher cipher = Cipher.getInstance(CBC_PKCS5_PADDING);

        // 设置全零初始向量
        byte[] ivBytes = new byte[cipher.getBlockSize()];
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        // 初始化密码器
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        // doFinal removes the PKCS5 padding and throws if it is malformed, and the public overload
        // turns that exception into null.
        return cipher.doFinal(encrypted);
    }

    /**
     * 二进制转字符。<br>
     * 将二进制转成 字符串"0123456789ABCDEF" 后返回
     */
    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        // Capacity is two characters per byte; null input gives an empty string.
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The high nibble is masked after the shift so negative bytes index correctly, e.g. byte
        // 0xFF (-1) gives (-1 >> 4) & 0x0f = 15 and -1 & 0x0f = 15, producing "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

}
