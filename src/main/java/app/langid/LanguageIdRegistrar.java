/*
 * Singleton h_2 whose a method collects the DelegateFactory objects returned by componentContext.c
 * and orders them with PriorityComparator. It then builds a d_2 from the context's Context and the
 * first factory in that order.
 */
package app.langid;

import android.content.Context;

import com.google.mlkit.nl.languageid.internal.d_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import l2.q_2;

import v3.e_2;
import v3.h_2;

public final class LanguageIdRegistrar implements h_2 {
    public static final LanguageIdRegistrar INSTANCE = new LanguageIdRegistrar();

    private LanguageIdRegistrar() {
    }

    @Override
    public final Object a(e_2 componentContext) {
        List arrayList = new ArrayList(componentContext.c(DelegateFactory.class));
        // get(0) below needs at least one factory; this non-empty condition and its message are
        // passed to q_2.p.
        q_2.p(!arrayList.isEmpty(), "No delegate creator registered.");
        // Highest priority factory first
        Collections.sort(arrayList, PriorityComparator.INSTANCE);
        // Collections.sort is stable, so among factories with equal priority the one earliest in
        // the list from c is chosen.
        return new d_2((Context) componentContext.a(Context.class), (DelegateFactory) arrayList.get(0));
    }
}
