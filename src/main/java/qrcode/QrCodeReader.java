package qrcode;

import common.BitMatrix;
import common.DecoderResult;
import common.DetectorResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import decoder.Decoder;
import decoder.PointsAdjuster;
import detector.Detector;

import java.util.List;
import java.util.Map;

/**
 * 此實作可用於從影像中解碼 QR Code。
 */
public class QrCodeReader implements Reader {
    /** 空的結果點陣列 */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    /** QR Code 解碼器 */
    private final Decoder decoder = new Decoder();

    /**
     * 從純粹的（未旋轉、已二值化）條碼影像中，直接取樣各模組的位元。
     * 
     * @param image 影像資料
     * @return 模組位元矩陣
     * @throws NotFoundException 若未找到有效的 QR Code
     */
    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

        // The outermost set pixels bound the symbol; an image with no set pixels has no code.
        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The module size is measured on the top-left finder pattern, which is 7 modules wide.
        float moduleSize = computeModuleSize(leftTopBlack, image);
        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // A zero or negative extent cannot hold a symbol.
        if (left >= right || top >= bottom) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The height is taken as correct and the right edge is moved to match it; the new edge
        // must stay inside the image.
        if (bottom - top != right - left) {
            // 並非正方形 -- 以高度修正右邊界。
            right = left + (bottom - top);
            if (right >= image.getWidth()) {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        // Both ends are inclusive, hence +1. Example: left 10, right 93, module 4 gives 84 / 4 =
        // 21 modules.
        int matrixWidth = Math.round((right - left + 1) / moduleSize);
        int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        // The rounded counts can still differ even after the edges were squared up.
        if (matrixHeight != matrixWidth) {
            // QR Code 一定是正方形。
            throw NotFoundException.getNotFoundInstance();
        }

        // 調整起始點，使接近第一個模組中心。
        int nudge = (int) (moduleSize / 2.0f);
        top += nudge;
        left += nudge;

        // 若最後一個模組的取樣點超出邊界，則往回修正，但不得超過 nudge。
        int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
        if (nudgedTooFarRight > 0) {
            // Pulling back by more than the nudge would move the samples off the module centres.
            if (nudgedTooFarRight > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            left -= nudgedTooFarRight;
        }
        int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
        if (nudgedTooFarDown > 0) {
            if (nudgedTooFarDown > nudge) {
                throw NotFoundException.getNotFoundInstance();
            }
            top -= nudgedTooFarDown;
        }

        // 逐一取樣各模組的位元。
        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            // Offsets are truncated per module, not accumulated, so rounding error does not build
            // up along a row.
            int iOffset = top + (int) (y * moduleSize);
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + (int) (x * moduleSize), iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * 計算模組大小。
     * 
     * @param leftTopBlack 左上角黑色像素
     * @param image 影像資料
     * @return 模組大小
     * @throws NotFoundException 若計算失敗
     */
    private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        // Walks diagonally from the top-left pixel; the fifth colour change marks the far edge of
        // the 1:1:3:1:1 finder pattern.
        int height = image.getHeight();
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        boolean inBlack = true;
        int transitions = 0;
        while (x < width && y < height) {
            if (inBlack != image.get(x, y)) {
                if (++transitions == 5) {
                    break;
                }
                inBlack = !inBlack;
            }
            x++;
            y++;
        }
        // Running off the image before five changes means no finder pattern was found.
        if (x == width || y == height) {
            throw NotFoundException.getNotFoundInstance();
        }
        return (x - leftTopBlack[0]) / 7.0f;
    }

    /**
     * 解碼 QR Code。
     * 
     * @param image 影像資料
     * @param hints 解碼提示
     * @return 解碼結果
     * @throws NotFoundException 若未找到有效的 QR Code
     * @throws FormatException 格式錯誤
     */
    @Override
    public final Result decode(BinaryBitmap image, Map hints) throws FormatException, NotFoundException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of PURE_BARCODE is checked, not its value. The pure path has no
        // detector, so it reports no result points.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = decoder.decode(bits, hints);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
            decoderResult = decoder.decode(detectorResult.getBits(), hints);
            points = detectorResult.getPoints();
        }

        // Lets the decoder result change the points before they are copied into the Result.
        if (decoderResult.getOther() instanceof PointsAdjuster) {
            ((PointsAdjuster) decoderResult.getOther()).adjust(points);
        }

        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        // Metadata is set only for values the decoder provided; structured-append data is set only
        // for structured-append symbols.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getErrorCorrectionLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        if (decoderResult.isStructuredAppend()) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, decoderResult.getStructuredAppendSequence());
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, decoderResult.getStructuredAppendParity());
        }
        return result;
    }

    /**
     * 解碼 QR Code（不帶提示）。
     * 
     * @param image 影像資料
     * @return 解碼結果
     * @throws NotFoundException 若未找到有效的 QR Code
     * @throws FormatException 格式錯誤
     */
    @Override
    public Result decode(BinaryBitmap image) throws FormatException, NotFoundException {
        // Without hints, decoding always uses the detector path.
        return decode(image, null);
    }

    /**
     * 重置解碼器（此處無操作。）。
     */
    @Override
    public void reset() {
    }
}
