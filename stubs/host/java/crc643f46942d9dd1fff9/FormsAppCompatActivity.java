package crc643f46942d9dd1fff9;

import android.app.Activity;

/**
 * Stand-in for Xamarin.Forms' activity base, which no registry serves: a plain activity.
 */
public class FormsAppCompatActivity extends Activity {

    public FormsAppCompatActivity() {
        super();
    }

    /** The content layout id is the managed side's; the plain activity sets no content. */
    public FormsAppCompatActivity(int contentLayoutId) {
        super();
    }
}
