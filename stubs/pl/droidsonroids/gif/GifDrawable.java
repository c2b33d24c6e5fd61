// Stand-in for android-gif-drawable's GifDrawable, whose native decoder cannot load
// off a device: it draws the file's first frame, decoded with BitmapFactory, and does not animate.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
	super(Resources.getSystem(), decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
	Bitmap frame = BitmapFactory.decodeFile(filePath);
	if (frame == null) {
	    throw new IOException("not an image: " + filePath);
	}
	return frame;
    }

    // a single frame: there is no animation to start
    public void start() {
    }
}
