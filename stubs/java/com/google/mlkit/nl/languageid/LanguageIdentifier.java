/*
 * Stand-in for ML Kit's language identifier: a text holding Han characters is "zh", any other
 * text "und" (undetermined, as ML Kit answers when it cannot tell). The app only asks whether a
 * chat message is Chinese.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LanguageIdentifier {
    public Task<String> identifyLanguage(String text) {
        boolean han = text != null && text.codePoints()
                .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        return Tasks.forResult(han ? "zh" : "und");
    }
}
