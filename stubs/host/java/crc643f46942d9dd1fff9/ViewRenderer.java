package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the base of Xamarin.Forms' view renderers: a plain Android view group.
 */
public class ViewRenderer extends FrameLayout {

    public ViewRenderer(Context context) {
        super(context);
    }

    public ViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
