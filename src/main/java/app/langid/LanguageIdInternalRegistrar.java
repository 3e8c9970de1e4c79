/*
 * Singleton h_2 whose a method builds an a_3 object from two values fetched from the component
 * context by class: one for d_2 and one for w4.d_2.
 */
package app.langid;

import v3.e_2;
import v3.h_2;

public final class LanguageIdInternalRegistrar implements h_2 {
    public static final LanguageIdInternalRegistrar INSTANCE = new LanguageIdInternalRegistrar();

    private LanguageIdInternalRegistrar() {
    }

    @Override
    public final Object a(e_2 componentContext) {
        return new com.google.mlkit.nl.languageid.internal.a_2.a_3(
                (com.google.mlkit.nl.languageid.internal.d_2) componentContext.a(com.google.mlkit.nl.languageid.internal.d_2.class),
                (w4.d_2) componentContext.a(w4.d_2.class));
    }
}
