/*
 * A single output step that carries a fixed-width bit field: write hands the value and width to
 * the result, and toString prints the field in binary.
 */
package app.codec.parse;

final class BitsStep extends Step {
  private final short bits;
  private final short width;

  BitsStep(Step parent, int bits, int width) {
    super(parent);
    this.bits = (short) bits;
    this.width = (short) width;
  }

  @Override
  void write(L4.a_2 result, byte[] input) {
    result.c(bits, width);
  }

  @Override
  public String toString() {
    // Setting the bit just above the masked value keeps leading zeros. For example, bits 5 and
    // width 3 give "1101", which is trimmed to "<101>".
    int sentinel = 1 << width;
    int unsigned = bits & (sentinel - 1);
    String encoded = Integer.toBinaryString(unsigned | sentinel);
    return '<' + encoded.substring(1) + '>';
  }
}
