/*
 * Immutable search state for building a parse: a chain of steps, the current mode, the length of a
 * pending literal run, and the bits spent so far. appendSymbol grows the run, and withMatch and
 * withRepeat emit bit fields. closeRun turns a pending run into a copy step, and fitsWithin
 * compares states by cost. encode closes the run and replays the chain from the root.
 */
package app.codec.parse;

import java.util.Deque;
import java.util.LinkedList;

final class ParseState {
  /**
   * Starts at the root step, in mode 0, with no pending run and zero cost.
   */
  static final ParseState INITIAL = new ParseState(Step.ROOT, 0, 0, 0);

  private final Step step;
  private final int mode;
  private final int length;
  private final int cost;

  private ParseState(Step step, int mode, int length, int cost) {
    this.step = step;
    this.mode = mode;
    this.length = length;
    this.cost = cost;
  }

  /**
   * Extra bits charged for a run of this length: 0 for empty, 10 for 1 to 31, 20 for 32 to 62, and
   * 21 above 62.
   */
  private static int distanceBits(ParseState state) {
    int length = state.length;
    if (length > 62) {
      return 21;
    }
    if (length > 31) {
      return 20;
    }
    if (length > 0) {
      return 10;
    }
    return 0;
  }

  ParseState appendSymbol(int value) {
    Step nextStep = step;
    int nextMode = mode;
    int nextCost = cost;

    // Mode 4 or 2 must first switch to mode 0. Each table entry packs the width in its high 16
    // bits and the code in its low 16 bits.
    if (nextMode == 4 || nextMode == 2) {
      int transition = Tables.transitionCost[nextMode][0];
      int width = transition >> 16;
      nextStep = nextStep.emitBits(transition & 0xFFFF, width);
      nextCost += width;
      nextMode = 0;
    }

    // A symbol that opens a run, or follows 31 or 62 symbols, costs extra. The first symbol costs
    // 18, the second 8, and the 63rd costs 9.
    int symbolCost = length == 0 || length == 31 ? 18 : length == 62 ? 9 : 8;
    ParseState advanced = new ParseState(nextStep, nextMode, length + 1, nextCost + symbolCost);
    // At 2078 symbols the run is closed. The upto argument is value + 1, so the copy starts at
    // value + 1 - 2078.
    if (advanced.length == 2078) {
      return advanced.closeRun(value + 1);
    }
    return advanced;
  }

  ParseState closeRun(int upto) {
    // With no pending run there is nothing to close, so the same state is returned.
    if (length == 0) {
      return this;
    }
    Step closedStep = step.copy(upto - length, length);
    return new ParseState(closedStep, mode, 0, cost);
  }

  int getLength() {
    return length;
  }

  int getCost() {
    return cost;
  }

  int getMode() {
    return mode;
  }

  boolean fitsWithin(ParseState other) {
    // The check adds the cost of switching to the other state's mode, plus the difference in run
    // penalty when this run is shorter. A flat 10 is added when this run is longer and the other
    // run is not empty.
    int totalCost = cost + (Tables.transitionCost[mode][other.mode] >> 16);
    if (length < other.length) {
      totalCost += distanceBits(other) - distanceBits(this);
    } else if (length > other.length && other.length > 0) {
      totalCost += 10;
    }
    return totalCost <= other.cost;
  }

  ParseState withMatch(int target, int distance) {
    int nextCost = cost;
    Step nextStep = step;
    int nextMode = mode;

    if (target != nextMode) {
      int transition = Tables.transitionCost[nextMode][target];
      int width = transition >> 16;
      nextStep = nextStep.emitBits(transition & 0xFFFF, width);
      nextCost += width;
    }

    // Mode 2 uses a 4-bit field and every other mode uses 5 bits, matching withRepeat.
    int distanceWidth = target == 2 ? 4 : 5;
    Step advancedStep = nextStep.emitBits(distance, distanceWidth);
    return new ParseState(advancedStep, target, 0, nextCost + distanceWidth);
  }

  ParseState withRepeat(int index, int mode) {
    // The mode parameter shadows the field. The field picks the index table and the width, while
    // the parameter is only written as a 5-bit value and the state's mode is kept.
    int distanceWidth = this.mode == 2 ? 4 : 5;
    Step stepWithIndex = step.emitBits(Tables.repeatIndex[this.mode][index], distanceWidth);
    Step stepWithMode = stepWithIndex.emitBits(mode, 5);
    return new ParseState(stepWithMode, this.mode, 0, cost + distanceWidth + 5);
  }

  L4.a_2 encode(byte[] input) {
    Deque<Step> stack = new LinkedList<>();
    // Walking parents and pushing each step to the front leaves the stack ordered from the root to
    // this step, so steps are written in order.
    Step pointer = closeRun(input.length).step;
    while (pointer != null) {
      stack.addFirst(pointer);
      pointer = pointer.getParent();
    }

    L4.a_2 output = new L4.a_2();
    for (Step next : stack) {
      next.write(output, input);
    }
    return output;
  }

  @Override
  public String toString() {
    return String.format("%s bits=%d bytes=%d", Tables.modeNames[mode], cost, length);
  }
}
