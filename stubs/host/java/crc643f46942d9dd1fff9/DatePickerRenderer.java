package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for Xamarin.Forms' DatePickerRenderer, which no registry serves: a plain Android view.
 */
public class DatePickerRenderer extends ViewRenderer {

    public DatePickerRenderer(Context context) {
        super(context);
    }

    public DatePickerRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DatePickerRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
