package zxing.maxicode;

import common.DecoderResult;
import common.BitMatrix;

import reedsolomon.ReedSolomonDecoder;
import reedsolomon.GaloisField;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting
 * the MaxiCode from an image.
 */
public final class MaxiCodeDecoder {

    /**
     * One decoder is reused for every correction call and works in the MaxiCode Galois field.
     */
    private final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GaloisField.MAXICODE_FIELD);

    /**
     * Decode the contents of the image of a MaxiCode matrix.
     *
     * @param bits         The extracted, cropped MaxiCode matrix.
     * @param hints Never used...
     * @return The decoded result.
     * @throws ChecksumException      If error correction fails.
     * @throws FormatException If the input is invalid.
     */
    public DecoderResult decode(BitMatrix bits, Map hints) throws ChecksumException, FormatException {
        //TODO: hints is never used
        BitMatrixParser parser = new BitMatrixParser(bits);
        byte[] codewords = parser.readCodewords();
        // Primary message is codewords 0-19, 10 data plus 10 EC, corrected first because the mode
        // is read from it.
        correctErrors(codewords, 0, 10, 10, 0);
        // Mode is the low 4 bits of the first corrected codeword; only 2 to 5 are accepted.
        int mode = codewords[0] & 0x0F;
        byte[] datawords;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                // Secondary message starts at codeword 20: 84 data plus 40 EC, with even and odd
                // positions corrected as two separate blocks.
                correctErrors(codewords, 20, 84, 40, 1);
                correctErrors(codewords, 20, 84, 40, 2);
                // 94 = 10 primary data codewords + 84 secondary data codewords.
                datawords = new byte[94];
                break;
            case 5:
                // Mode 5 trades data for EC: 68 data plus 56 EC, still 124 codewords.
                correctErrors(codewords, 20, 68, 56, 1);
                correctErrors(codewords, 20, 68, 56, 2);
                datawords = new byte[78];
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        // Primary EC codewords 10-19 are skipped; secondary data is copied in right after the 10
        // primary data codewords.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
        return MemberAdapter.decode(datawords, mode);
    }

    private void correctErrors(byte[] codewordBytes,
                               int start,
                               int dataCodewords,
                               int ecCodewords,
                               int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        // Modes 1 and 2 take every second codeword, halving the counts; for 84 + 40 that gives 62
        // ints with 20 EC.
        int divisor = mode == 0 ? 1 : 2; // interleaved or not?

        // First read into an array of ints
        int[] codewordsInts = new int[codewords / divisor];
        for (int i = 0; i < codewords; i++) {
            // Mode 1 picks i = 0, 2, 4...; mode 2 picks i = 1, 3, 5...; i / divisor packs them
            // densely.
            if (mode == 0 || i % 2 == (mode - 1)) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
            }
        }
        try {
            rsDecoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException ignored) {
            // A Reed-Solomon failure is reported to callers as a checksum error.
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == 0 || i % 2 == (mode - 1)) {
                codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
    }

}
