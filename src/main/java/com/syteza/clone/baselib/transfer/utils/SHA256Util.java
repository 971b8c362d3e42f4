/*
 * Computes SHA-256 digests as lowercase hex for a whole stream or file, an inclusive byte range of
 * a file, or a string. Errors are printed and turned into "" instead of being thrown, except
 * FileNotFoundException from the path overload. Hex comes from BigInteger, which drops leading
 * zero digits, and only getStringSHA256 pads the result.
 */
package com.syteza.clone.baselib.transfer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

public class SHA256Util {
    public static String sha256HashCode(String file) throws FileNotFoundException {
        return sha256HashCode(new FileInputStream(file));
    }

    /**
     * Reads 32 KB chunks until end of stream and closes the stream after a full read, so callers
     * must not reuse it. The result can be shorter than 64 hex characters because leading zeros
     * are dropped.
     */
    public static String sha256HashCode(InputStream fis) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            fis.close();
            byte[] hash = digest.digest();
            BigInteger bi = new BigInteger(1, hash);
            return bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hashes bytes startIndex through endIndex, both inclusive. Whole 32 KB buffers are read while
     * the last byte of the buffer stays before endIndex, then the remainder is read into a buffer
     * sized exactly to fit.
     */
    public static String sha256HashCodeForSection(File file, long startIndex, long endIndex) {
        long startTime = System.currentTimeMillis();
        try {
            TransferLog.d("md5HashCodeForSection:finishIndex:" + startIndex + ",endIndex:" + endIndex);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            RandomAccessFile accessFile = new RandomAccessFile(file, "r");
            accessFile.seek(startIndex);
            int len;
            // For example, with start 0 and end 99,999, buffers at 0, 32,768 and 65,536 are read,
            // then the check stops at 98,304. The tail buffer then gets 99,999 − 98,304 + 1 =
            // 1,696 bytes, for 100,000 bytes in total.
            while (accessFile.getFilePointer() + buffer.length - 1 < endIndex) {
                len = accessFile.read(buffer);
                if (len != -1) {
                    digest.update(buffer, 0, len);
                }
            }

            byte[] newBuffer = new byte[(int) (endIndex - accessFile.getFilePointer() + 1)];
            len = accessFile.read(newBuffer);
            if (len != -1) {
                digest.update(newBuffer, 0, len);
            }
            accessFile.close();
            byte[] hash = digest.digest();
            BigInteger bi = new BigInteger(1, hash);
            return bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, logging the elapsed milliseconds.
            TransferLog.d(file.getName() + ", sha256ForSection cost：" + (System.currentTimeMillis() - startTime));
        }
        return "";
    }

    /**
     * Null or empty input returns "". The bytes come from the platform default charset. Zeros are
     * added on the left only until the hex reaches 32 characters.
     */
    public static String getStringSHA256(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("SHA-256");
            md5.update(str.getBytes());
            byte[] hash = md5.digest();
            BigInteger bi = new BigInteger(1, hash);
            String md5Str = bi.toString(16);
            while (md5Str.length() < 32) {
                md5Str = "0" + md5Str;
            }
            return md5Str;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
