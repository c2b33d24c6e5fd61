// Stand-in for android-gif-drawable's GifImageView, whose native decoder cannot load
// off a device: a plain ImageView that the delicious_icon layout inflates.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }
}
