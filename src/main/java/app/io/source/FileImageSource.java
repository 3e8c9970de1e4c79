/*
 * Serves one file path as an ImageSource: the constructor only stores a File, and each open call
 * builds a new Reader over it.
 */
package app.io.source;

import com.github.penfeizhou.animation.io.Reader;

import java.io.File;
import java.io.FileNotFoundException;

public class FileImageSource implements ImageSource{

    private final File mFile;
    public FileImageSource(String filename)
    {
        mFile = new File(filename);
    }

    @Override
    public synchronized Reader open() throws FileNotFoundException {
        return new com.github.penfeizhou.animation.io.b_2(mFile);
    }
}
