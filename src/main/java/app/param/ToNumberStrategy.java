package app.param;

import s4.JsonReader;

/**
 * Turns a number read from a JsonReader into a Number value.
 */
public interface ToNumberStrategy {
  /**
   * Reads a number from {@code in}.
   */
  public Number readNumber(JsonReader in);
}
