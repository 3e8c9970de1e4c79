/*
 * Encodes bytes by shifting each character around a fixed 38-character alphabet according to a
 * repeating key, then appends one check character. encodeWithKey and encodeReversed turn their
 * input into bytes and pass it to encodeBytes, which calls encodeChar once per byte.
 */
package app.net2;

import java.io.UnsupportedEncodingException;

public abstract class AlphabetEncoder {

    public static final int alphabetSize = 38;

    public static byte[] encodeWithKey(byte[] data, String key) throws UnsupportedEncodingException {
        return encodeBytes(data, key.getBytes("ASCII"));
    }

    /**
     * The key repeats cyclically (data index modulo key length), so an empty key fails with a
     * division error whenever data is non-empty. The output is always one byte longer than the
     * data.
     */
    public static byte[] encodeBytes(byte[] data, byte[] keyBytes) {
        int dataLen = data.length;
        int keyLen = keyBytes.length;
        byte[] encodedData = new byte[dataLen+1];
        int value = 0;
        for (int dataIndex = 0; dataIndex < dataLen ; dataIndex++) {
            encodedData[dataIndex] = encodeChar((char) data[dataIndex], (char) keyBytes[dataIndex % keyLen]);
            value += encodedData[dataIndex]&0xFF;
            value = value&0xFF;
        }
        // The check character comes from the sum of the encoded bytes, kept within 0..255 and
        // taken modulo 38. For example, a single encoded 'y' (121) gives 121 % 38 = 7, which is
        // 's'.
        encodedData[dataLen] = (byte) ((int)"zyxwvutsra0b1c2d3e4f5g6h7i8j9k+lm/nopq".charAt(value%alphabetSize) & 0xFF);
        return encodedData;
    }

    private static byte encodeChar(Character dataChar, Character keyChar) {
        int indexOfData = "zyxwvutsra0b1c2d3e4f5g6h7i8j9k+lm/nopq".indexOf(dataChar);
        byte bIndex;
        // Characters outside the alphabet pass through unchanged. This includes bytes above 0x7F,
        // which sign-extend to large chars.
        if (indexOfData == -1) {
            bIndex = (byte) dataChar.charValue();
        } else {
            int indexOfKey = "zyxwvutsra0b1c2d3e4f5g6h7i8j9k+lm/nopq".indexOf(keyChar);
            indexOfData += indexOfKey;
            // The key's position is added and wrapped once. For example, 'q' (37) with key 'y' (1)
            // gives 38, which wraps to 0, 'z'.
            if (indexOfData >= alphabetSize) {
                indexOfData -= alphabetSize;
            }
            bIndex = (byte) ("zyxwvutsra0b1c2d3e4f5g6h7i8j9k+lm/nopq".charAt(indexOfData) & 0xFF);
        }

        return bIndex;


    }

    /**
     * Reverses the text, encodes its BIG5 bytes and decodes the result as BIG5. Any exception
     * yields an empty string.
     */
    public static String encodeReversed(String data, String key) {
        String reversedData = new StringBuilder(data).reverse().toString();
        try {
            byte[] encoded = encodeWithKey(reversedData.getBytes("BIG5"), key);
            // Converting byte[] to String
            String result = new String(encoded, 0, encoded.length, "BIG5");
            return result;
        } catch (Exception e) {
        }
        return "";
    }
}
