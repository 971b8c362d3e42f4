package com.syteza.clone.baselib.transfer;

/**
 * The 4-byte big-endian length that heads every command frame.
 */
public class PacketUtil {

    public static byte[] intToByte(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int byteToInt(byte[] bytes) {
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }
}
