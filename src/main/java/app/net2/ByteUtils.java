package app.net2;

import java.nio.charset.StandardCharsets;

/**
 * Reads fields of the taxi meter's BLE frames: numbers big-endian (most significant byte first),
 * text ASCII.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static String readString(byte[] buffer, int offset, int length) {
        return new String(buffer, offset, length, StandardCharsets.US_ASCII);
    }

    public static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public static short readShort(byte[] buffer, int offset) {
        return (short) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
    }
}
