/*
 * Stand-in for ML Kit's language identification (served only from Google's repository, not Maven
 * Central): hands out the one identifier below.
 */
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}
