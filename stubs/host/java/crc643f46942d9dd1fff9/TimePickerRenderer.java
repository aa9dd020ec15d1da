package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for Xamarin.Forms' TimePickerRenderer, which no registry serves: a plain Android view.
 */
public class TimePickerRenderer extends ViewRenderer {

    public TimePickerRenderer(Context context) {
        super(context);
    }

    public TimePickerRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePickerRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
