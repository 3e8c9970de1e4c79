/*
 * Supplies image data through open, which returns a Reader or throws FileNotFoundException.
 */
package app.io.source;

import com.github.penfeizhou.animation.io.Reader;

import java.io.FileNotFoundException;

public interface ImageSource {

    public Reader open() throws FileNotFoundException;
}
