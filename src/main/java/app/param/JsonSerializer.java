package app.param;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json.
 */
public interface JsonSerializer {

  /**
   * Converts {@code src} to a JsonElement.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the type of the source object.
   * @param context the serialization context.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context);
}
