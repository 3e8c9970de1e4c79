/*
 * Contract for a language detector that is loaded, queried with text and a threshold, and closed.
 */
package app.langid;

import com.google.mlkit.common.MlKitException;

import java.util.List;

public interface LanguageIdDelegate {
  void load() throws MlKitException;

  void close();

  List detect(String text, float threshold);
}
