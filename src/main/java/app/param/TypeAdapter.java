package app.param;

import com.google.gson.JsonIOException;

import n4.JsonTreeWriter;
import s4.JsonReader;
import s4.JsonToken;
import s4.JsonWriter;

import java.io.IOException;

/**
 * Converts Java objects to and from JSON.
 */
public abstract class TypeAdapter {

  /**
   * Writes one JSON value (an array, object, string, number, boolean or null)
   * for {@code value}.
   */
  public abstract void write(JsonWriter out, Object value);

  /**
   * Converts {@code value} to a JSON tree.
   */
  public final JsonElement toJsonTree(Object value) {
    try {
      // write() declares no checked exception, so the handler below needs this to compile.
      if (false) {
        throw (IOException) null;
      }
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.N0();
    } catch (IOException e) {
      // The IOException is rethrown as the unchecked JsonIOException, so callers need no throws
      // clause.
      throw new JsonIOException(e);
    }
  }

  /**
   * Reads one JSON value (an array, object, string, number, boolean or null)
   * and converts it to a Java object. Returns the converted object.
   */
  public abstract Object read(JsonReader in);

  /**
   * Returns a type adapter that writes and reads null values itself and hands
   * all other values to this type adapter.
   */
  public final TypeAdapter nullSafe() {
    // Null is handled in both directions, so the wrapped adapter's write never receives null.
    return new TypeAdapter() {
      @Override public void write(JsonWriter out, Object value) {
        if (value == null) {
          out.M();
        } else {
          TypeAdapter.this.write(out, value);
        }
      }
      @Override public Object read(JsonReader reader) {
        // On a NULL token the wrapped adapter's read is never called and null is returned.
        if (reader.p0() == JsonToken.NULL) {
          reader.c0();
          return null;
        }
        return TypeAdapter.this.read(reader);
      }
    };
  }
}
