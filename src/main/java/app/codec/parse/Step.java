/*
 * Immutable chain of output steps, each linked to its parent. emitBits and copy append a new node,
 * and ROOT is a zero-width field with no parent.
 */
package app.codec.parse;

abstract class Step {
  static final Step ROOT = new BitsStep(null, 0, 0);

  private final Step parent;

  Step(Step parent) {
    this.parent = parent;
  }

  final Step emitBits(int value, int width) {
    return new BitsStep(this, value, width);
  }

  final Step copy(int offset, int length) {
    return new CopyStep(this, offset, length);
  }

  final Step getParent() {
    return parent;
  }

  abstract void write(L4.a_2 result, byte[] input);
}
