package app.param;

import r4.TypeToken;

/**
 * Creates type adapters.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}.
   */
  public TypeAdapter create(Gson gson, TypeToken type);
}
