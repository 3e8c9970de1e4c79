package qrcode;

import common.BitMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.Writer;

import decoder.ErrorCorrectionLevel;
import encoder.ByteMatrix;
import encoder.Encoder;
import encoder.QrCode;

import java.util.Map;

/**
 * 此物件將字串渲染為 QR Code 的 2D 矩陣位元格式。
 */
public final class QrCodeWriter implements Writer {

    
    /**
     * 將 QR Code 結果渲染為位元矩陣。
     * 
     * @param code QR Code 結果
     * @param width 輸出寬度
     * @param height 輸出高度
     * @param quietZone 安靜區
     * @return 位元矩陣
     */
    private static BitMatrix renderResult(QrCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // The quiet zone is added on both sides, hence the shift by one.
        int qrWidth = inputWidth + (quietZone << 1);
        int qrHeight = inputHeight + (quietZone << 1);
        // The output is never smaller than the code plus its quiet zone, so a 0x0 request still
        // gets a minimal image.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // Integer scale, the same on both axes. Example: 21 modules, margin 4 gives 29; a width of
        // 100 gives a scale of 3.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // 將 QR Code 置中，計算左方與上方的留白。
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // 將該列的每個模組放大寫入輸出
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                // Only cells equal to 1 are drawn; every other value is left blank.
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    /**
     * 將內容字串編碼為 QR Code。
     * 
     * @param contents 內容字串
     * @param format 格式（僅支援 QR Code）
     * @param width 輸出寬度
     * @param height 輸出高度
     * @param hints 編碼提示
     * @return 位元矩陣
     * @throws WriterException 若編碼失敗
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints)
            throws WriterException {

        // Empty content is rejected before the format and size checks.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is allowed: renderResult then grows the output to the minimum size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Uses toString, so either the enum itself or its name works; an unknown name
                // makes valueOf throw IllegalArgumentException.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // The margin is parsed from text; a non-numeric value throws
                // NumberFormatException.
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        QrCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        return renderResult(code, width, height, quietZone);
    }
}
