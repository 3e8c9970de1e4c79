/*
 * Creates language-id delegates; LanguageIdRegistrar picks the factory with the highest
 * getPriority.
 */
package app.langid;

import android.content.Context;

public interface DelegateFactory {
  int getPriority();

  LanguageIdDelegate create(Context context, y4.b_2 options);
}
