/*
 * Looks up a factory component from the SdkContext singleton and asks it for an identifier
 * configured with the default options.
 */
package app.langid2;

import sdk.SdkContext;

public abstract class LanguageIdentifierProvider {

    public static LanguageIdentifier getLanguageIdentifier() {
        return ((com.google.mlkit.nl.languageid.internal.a_2.a_3) SdkContext.getInstance()
                .get(com.google.mlkit.nl.languageid.internal.a_2.a_3.class)).a(IdentifierOptions.defaultOptions);
    }
}
