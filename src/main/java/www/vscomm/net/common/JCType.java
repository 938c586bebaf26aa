/*
 * Reads 32-bit and writes 16-bit little-endian values at a given offset of a byte array.
 */
package www.vscomm.net.common;

/**
 * Little-endian conversions between numbers and bytes, as the link's headers lay them out.
 */
public class JCType {
    public static int byte2int(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8
                | (buf[offset + 2] & 0xff) << 16 | (buf[offset + 3] & 0xff) << 24;
    }

    /**
     * The mask gives the unsigned value: bytes 01 00 00 80 read as 0x80000001, which is negative
     * as an int and 2147483649 here.
     */
    public static long byte2Uint(byte[] buf, int offset) {
        return byte2int(buf, offset) & 0xffffffffL;
    }

    public static void short2byte(short value, byte[] buf, int offset) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
    }
}
