package com.syteza.clone.baselib.transfer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class CharsetUtil {
    public static final String UTF_8 = "UTF-8";

    /**
     * string to bytes
     * @param string source
     * @param charset charset, like: CharsetUtil.UTF_8
     * @return byte array
     */
    public static byte[] stringToData(String string, String charset) {
        if (string != null) {
            try {
                return string.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * string to bytes in UTF8 format
     * @param string source
     * @return byte array
     */
    public static byte[] stringToData(String string) {
        if (string != null) {
            return string.getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * byte to string
     * @param data byte array
     * @param charset charset, like: CharsetUtil.UTF_8
     * @return string
     */
    public static String dataToString(byte[] data, String charset) {
        if (data != null) {
            try {
                return new String(data, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * byte to string
     * @param data byte array
     * @return string
     */
    public static String dataToString(byte[] data) {
        if (data != null) {
            return new String(data, StandardCharsets.UTF_8);
        }

        return null;
    }

}
