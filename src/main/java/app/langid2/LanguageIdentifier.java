/*
 * Declares a closeable identifier whose identifyLanguage takes text and returns a Task, with close
 * tied to the ON_DESTROY lifecycle event.
 */
package app.langid2;

import androidx.lifecycle.E_2;
import androidx.lifecycle.l_2;
import androidx.lifecycle.s_2;

import api.ModuleApi;

import com.google.android.gms.tasks.Task;

import java.io.Closeable;

public interface LanguageIdentifier extends Closeable, s_2, ModuleApi {

    Task identifyLanguage(String text);

    @Override
    @E_2(l_2.a_2.ON_DESTROY)
    void close();
}
