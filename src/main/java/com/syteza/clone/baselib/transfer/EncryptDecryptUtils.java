/*
 * Reversibly scrambles a string: the big integer formed from its bytes is XORed with a fixed
 * decimal seed, and the result is written in hex. decrypt parses the hex, XORs with the same seed
 * and rebuilds the string, since applying XOR twice restores the value. Null or empty input gives
 * "".
 */
package com.syteza.clone.baselib.transfer;

import java.math.BigInteger;

public class EncryptDecryptUtils {
    private final static int RADIX = 16;
    private static final String SEED = "0933910847463829232312312";

    public static String encrypt(String encryptString) {
        if (encryptString == null || encryptString.length() == 0) {
            return "";
        }

        BigInteger bi_confuse = new BigInteger(SEED);

        // getBytes() and decrypt's new String() both use the platform default charset, so both
        // sides must run with the same default. The bytes are read as a signed big-endian number.
        BigInteger bi_passwd = new BigInteger(encryptString.getBytes());

        return bi_passwd.xor(bi_confuse).toString(RADIX);
    }

    public static String decrypt(String decryptString) {
        if (decryptString == null || decryptString.length() == 0) {
            return "";
        }

        BigInteger bi_confuse = new BigInteger(SEED);

        try {
            BigInteger bi_passwd = new BigInteger(decryptString, RADIX);
            return new String(bi_passwd.xor(bi_confuse).toByteArray());
        } catch (Exception ex) {
            return "";
        }
    }
}
