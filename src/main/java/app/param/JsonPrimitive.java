package app.param;

import java.math.BigInteger;

import m4.LazilyParsedNumber;

/**
 * A class representing a Json primitive value. A primitive value is a
 * String, a Java primitive, or a Java primitive wrapper type.
 */
public final class JsonPrimitive extends JsonElement {
  /**
   * Holds a String, Number or Boolean; every accessor below branches on its runtime type.
   */
  private final Object value;

  public JsonPrimitive(Boolean bool) {
    value = m4.a_2.b(bool);
  }

  public JsonPrimitive(Number number) {
    value = m4.a_2.b(number);
  }

  public JsonPrimitive(String string) {
    value = m4.a_2.b(string);
  }

  /**
   * Returns whether this element is a primitive number.
   *
   * @return true if this element is a primitive number; false otherwise.
   */
  public boolean isNumber() {
    return value instanceof Number;
  }

  /**
   * Returns whether this element is a primitive string.
   *
   * @return true if this element is a primitive string; false otherwise.
   */
  public boolean isString() {
    return value instanceof String;
  }

  /**
   * Returns this element as a {@link Number}. If this element is a string then a
   * lazily parsed {@code Number} is constructed.
   */
  public Number getAsNumber() {
    // A string is only wrapped here, so a malformed numeric string fails when a numeric value is
    // read from it, not at this call.
    return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
  }

  /**
   * Returns this element as a String value.
   */
  @Override
  public String getAsString() {
    if (isNumber()) {
      return getAsNumber().toString();
    } else if (isBoolean()) {
      return ((Boolean) value).toString();
    } else {
      return (String) value;
    }
  }

  /**
   * Returns this element as a double value.
   *
   * @throws NumberFormatException if the value contained is not a valid double.
   */
  public double getAsDouble() {
    return isNumber() ? getAsNumber().doubleValue()
        : Double.parseDouble(getAsString());
  }

  /**
   * Returns this element as an int value.
   *
   * @throws NumberFormatException if the value contained is not a valid int.
   */
  @Override
  public int getAsInt() {
    // Numbers are narrowed by intValue, so 3.9 gives 3. Strings go through Integer.parseInt, which
    // rejects "3.9".
    return isNumber() ? getAsNumber().intValue()
        : Integer.parseInt(getAsString());
  }

  /**
   * Returns this element as a long value.
   *
   * @throws NumberFormatException if the value contained is not a valid long.
   */
  public long getAsLong() {
    return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
  }

  /**
   * Non-boolean values go through Boolean.parseBoolean, so a number such as 1 gives false.
   */
  public boolean getAsBoolean() {
    if (isBoolean()) {
      return (Boolean) value;
    } else {
      // Check to see if the value as a String is "true" in any case.
      return Boolean.parseBoolean(getAsString());
    }
  }

  /**
   * check whether this primitive contains a boolean value.
   *
   * @return true if this primitive contains a boolean value, false otherwise.
   */
  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  /**
   * Only these integer types are compared and hashed through longValue; every other Number uses
   * double values.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    if (primitive.value instanceof Number) {
      Number number = (Number) primitive.value;
      return number instanceof BigInteger || number instanceof Long || number instanceof Integer
          || number instanceof Short || number instanceof Byte;
    }
    return false;
  }

  @Override
  public int hashCode() {
    if (value == null) {
      return 31;
    }
    // Hashing by long value keeps Integer 1 and Long 1 in the same bucket, matching equals.
    if (isIntegral(this)) {
      long value = getAsNumber().longValue();
      return (int) (value ^ (value >>> 32));
    }
    if (value instanceof Number) {
      long value = Double.doubleToLongBits(getAsNumber().doubleValue());
      return (int) (value ^ (value >>> 32));
    }
    return value.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    JsonPrimitive other = (JsonPrimitive) obj;
    if (value == null) {
      return other.value == null;
    }

    // Integer 5 and Long 5 are equal here because both sides are compared as long 5.
    if (isIntegral(this) && isIntegral(other)) {
      return getAsNumber().longValue() == other.getAsNumber().longValue();
    }
    if (value instanceof Number && other.value instanceof Number) {
      double a = getAsNumber().doubleValue();
      // NaN never equals itself, so two NaN values are compared separately.
      double b = other.getAsNumber().doubleValue();
      return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
    // Strings and booleans compare by value, so the string "1" never equals the number 1.
    return value.equals(other.value);
  }

}
