package O4;

import R4.e_2;
import R4.i_2;
import R4.j_2;
import R4.k_2;
import R4.l_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.util.Map;

/**
 * This object renders a Data Matrix code as a BitMatrix 2D array of greyscale values.
 */
public final class b_2 implements Writer {

  /**
   * Encode the given contents into a matrix Barcode.
   *
   * @param contents        The data to encode
   * @param format          The format to encode the contents to
   * @param width           The preferred width in pixels
   * @param height          The preferred height in pixels
   * @param hints           Additional parameters to supply to the encoder
   * @return a bit matrix representing the encoded a Barcode, white = 0, black = 1.
   */
  @Override
  public L4.b_2 a(String contents, BarcodeFormat format,
                  int width, int height, Map hints) {
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero is allowed. A requested size smaller than the symbol falls back to the symbol's natural
    // size in toScaledBitMatrix.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
    }

    // Try to get force shape
    l_2 shape = l_2.FORCE_NONE;
    if (hints != null) {
      l_2 requestedShape = (l_2) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      android.support.v4.media.session.b_2.a(hints.get(EncodeHintType.MIN_SIZE));
      android.support.v4.media.session.b_2.a(hints.get(EncodeHintType.MAX_SIZE));
    }

    //1. step: Data encodation
    String encoded = j_2.b(contents, shape, null, null);

    // The symbol size is chosen from the encoded length and the shape hint.
    k_2 symbolInfo = k_2.l(encoded.length(), shape, null, null, true);

    //2. step: ECC generation
    String codewords = i_2.b(encoded, symbolInfo);

    //3. step: Module placement in Matrix
    e_2 placement = new e_2(codewords, symbolInfo.h(), symbolInfo.g());
    // Placement runs before buildMatrix reads any module from it.
    placement.h();

    //4. step: low-level encoding
    return buildMatrix(placement, symbolInfo, width, height);
  }

  /**
   * Renders a Data Matrix Barcode to a greyscale image.
   *
   * @param placement The placement
   * @param symbolInfo The symbol info to encode
   * @param width The width
   * @param height The height
   * @return BitMatrix representing a matrix of greyscale pixels
   */
  private static L4.b_2 buildMatrix(e_2 placement, k_2 symbolInfo, int width, int height) {
    int symbolWidth = symbolInfo.h();
    int symbolHeight = symbolInfo.g();

    // Each data region of d columns gains a solid left column and an alternating right column.
    // Each region of e rows gains an alternating top row and a solid bottom row. Example: a 12x12
    // data area in one region becomes 14x14.
    g5.b_2 matrixByte = new g5.b_2(symbolInfo.j(), symbolInfo.i());

    int matrixX = 0;
    int matrixY = 0;

    // matrixX and matrixY advance separately from x and y, because border rows and columns are
    // written between the data modules.
    for (int y = 0; y < symbolHeight; y++) {
      // Fill the top edge with alternate 0 / 1
      if (y % symbolInfo.e == 0) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {
          matrixByte.g(matrixX, matrixY, (x % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {
        // Fill the left edge with full 1
        if (x % symbolInfo.d == 0) {
          matrixByte.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrixByte.g(matrixX, matrixY, placement.e(x, y));
        matrixX++;
        // Fill the right edge with alternate 0 / 1
        if (x % symbolInfo.d == symbolInfo.d - 1) {
          // The right edge alternates by data row and the top edge by column, both starting dark
          // at index 0.
          matrixByte.g(matrixX, matrixY, (y % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      if (y % symbolInfo.e == symbolInfo.e - 1) {
        matrixX = 0;
        for (int x = 0; x < symbolInfo.j(); x++) {
          matrixByte.g(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }

    return toScaledBitMatrix(matrixByte, width, height);
  }

  private static L4.b_2 toScaledBitMatrix(g5.b_2 input,
                                          int outputWidth,
                                          int outputHeight) {

    int inputWidth = input.e();
    int inputHeight = input.d();

    // Taking the maximum means the output is never smaller than the unscaled symbol.
    int maxWidth = Math.max(outputWidth,inputWidth );
    int maxHeight = Math.max(outputHeight, inputHeight );

    // Integer scale factor that fits the input into the output.
    int multiple = Math.min(maxWidth / inputWidth, maxHeight / inputHeight);

    // Offsets that center the scaled image.
    int left = (maxWidth - inputWidth * multiple) / (2);
    // Example: a 14x14 input asked at 100x50 gives multiple = min(100/14, 50/14) = min(7, 3) = 3.
    // That gives left = (100 - 42) / 2 = 29 and top = (50 - 42) / 2 = 4.
    int top = (maxHeight - inputHeight * multiple) / (2);

    L4.b_2 output;
    // check if the available size is adequate. If not, just output the
    // byteMatrix image into Bitmatrix image.
    if ((outputHeight >= inputHeight) && (outputWidth >= inputWidth)) {
      output = new L4.b_2(outputWidth, outputHeight) ;
    } else {
      // If either requested dimension is below the symbol size, multiple is already 1, so the
      // symbol is emitted at natural size with no offset.
      output = new L4.b_2(inputWidth, inputHeight) ;
      left = 0 ;
      top = 0 ;
    }

    // Apply 0 padding.
    output.b();

    // Copy the byteMatrixImage into the BitMatrix.
    for (int inputY = 0; inputY < inputHeight; inputY++) {

      int outputY = inputY * multiple + top ;
      int outputX = left;
      for (int inputX = 0; inputX < inputWidth; inputX++) {
        if (input.b(inputX, inputY) == 1) {
          output.r(outputX, outputY, multiple, multiple) ;
        }
        outputX += multiple;
      }
    }
    return output;
  }

}
