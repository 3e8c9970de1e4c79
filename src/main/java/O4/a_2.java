/*
 * Reads a Data Matrix symbol from a bitmap for the ZXing Reader interface and returns a ZXing
 * Result. When the hints hold PURE_BARCODE, extractPureBits samples a grid straight from
 * image.a(), measuring the module size from the run of set pixels at the point given by the
 * image's n() array. Otherwise the grid and corner points come from Q4.a_2's b() result. Either
 * grid goes to the shared decoder field, and byte segments and error-correction level are attached
 * as metadata only when the decoder supplies them.
 */
package O4;

import L4.e_2;
import L4.g_2;

import P4.d_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.util.List;
import java.util.Map;

/**
 * Decodes Data Matrix codes.
 */
public final class a_2 implements Reader {

  /**
   * Shared empty array, reported as the points on the pure path, where no detector result exists.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
  private final d_2 decoder = new d_2();


  /**
   * Locates this barcode in an image and decodes it.
   */
  @Override
  public Result b(BinaryBitmap image)
      throws NotFoundException, ChecksumException, FormatException {
    // Passing null hints means this entry point always takes the detector path.
    return a(image, null);
  }

  /**
   * Locates this barcode in an image and decodes it using the Decoder Hints.
   */
  @Override
  public Result a(BinaryBitmap image, Map hints)
      throws NotFoundException, ChecksumException, FormatException {
    e_2 decoderResult;
    ResultPoint[] points;
    // Only the presence of the key counts; its value is never read.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      L4.b_2 bits = extractPureBits(image.a());
      decoderResult = decoder.b(bits);
      points = NO_POINTS;
    } else {
      g_2 detectorResult = new Q4.a_2(image.a()).b();
      decoderResult = decoder.b(detectorResult.a());
      points = detectorResult.b();
    }
    Result result = new Result(decoderResult.h(),
        decoderResult.e(),
        points,
        BarcodeFormat.DATA_MATRIX);
    List byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it.
   */
  private static L4.b_2 extractPureBits(L4.b_2 image) throws NotFoundException {

    int[] leftTopBlack = image.n();
    int[] rightBottomBlack = image.h();
    // No code is reported if either boundary array is null.
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw NotFoundException.a();
    }

    int moduleSize = moduleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Example: left 10, right 49, module size 4 gives (49 - 10 + 1) / 4 = 10 columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.a();
    }

    // Moves each sample to the middle of its module: with size 4, samples fall at 12, 16, 20
    // rather than on module edges.
    int nudge = moduleSize / 2;
    top += nudge;
    left += nudge;

    // Now just read off the bits
    L4.b_2 bits = new L4.b_2(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.g(left + x * moduleSize, iOffset)) {
          bits.q(x, y);
        }
      }
    }
    return bits;
  }

  private static int moduleSize(int[] leftTopBlack, L4.b_2 image) throws NotFoundException {
    int width = image.o();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    // Counts how far the run of set pixels starting at the first point extends to the right; that
    // run length is taken as one module.
    while (x < width && image.g(x, y)) {
      x++;
    }
    // The run reached the image edge without ending, so no module width can be measured.
    if (x == width) {
      throw NotFoundException.a();
    }

    int moduleSize = x - leftTopBlack[0];
    // Zero when the starting pixel itself is not set.
    if (moduleSize == 0) {
      throw NotFoundException.a();
    }
    return moduleSize;
  }
}
