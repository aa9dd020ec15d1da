package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for Xamarin.Forms' EditorRenderer, which no registry serves: a plain Android view.
 */
public class EditorRenderer extends ViewRenderer {

    public EditorRenderer(Context context) {
        super(context);
    }

    public EditorRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
