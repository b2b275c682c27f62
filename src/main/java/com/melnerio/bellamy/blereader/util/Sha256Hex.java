/*
 * Hashes a string with SHA-256 and returns the digest as an uppercase hex string; hashHex calls
 * the private sha256, then formats its bytes.
 */
package com.melnerio.bellamy.blereader.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * sha256哈希算法
 * hex,大写字母
 */
public class Sha256Hex {

    /**
     * sha256算法
     * 返回的是16进制字符串。 大写
     *
     * @param content 计算哈希值的字符串
     * @return 哈希值的16进制字符串
     */
    public static String hashHex(String content) {
        byte[] result = sha256(content);
        // The 32-byte digest gives the pattern "%064X"; BigInteger(1, …) reads the bytes as
        // unsigned, and the zero padding keeps leading zero bytes in all 64 characters.
        return String.format("%0" + result.length * 2 + "X", new BigInteger(1, result));
    }

    /**
     * @param content 计算哈希值的字符串
     * @return 返回哈希值结果
     */
    private static byte[] sha256(String content) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.reset();
        return messageDigest.digest(content.getBytes());
    }
}
