/*
 * Takes the ByteBuffer from an o1.c_2 drawable, converts it with x1.a_2.e and wraps the result in
 * an l1.b_2 resource.
 */
package app.transcode;

import java.nio.ByteBuffer;

import app.transcode.e_2;

public class GifDrawableTranscoder implements e_2 {

    @Override
    public e1.c_2 a(e1.c_2 toTranscode, c1.g_2 options) {
        final ByteBuffer byteBuffer = ((o1.c_2)toTranscode.get()).c();
        return new l1.b_2(x1.a_2.e(byteBuffer));
    }
}
