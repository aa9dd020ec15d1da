package standin;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import talrivik.InputEntryRenderer;
import talrivik.StartTimeDatePickerRenderer;
import talrivik.StartTimeTimePickerRenderer;
import talrivik.TextEditorRenderer;

/**
 * The app's start on the stand-ins: Robolectric launches my.activity on the Mono stand-in, takes
 * it through create, start, a new intent and a back press, builds each renderer in it, and prints
 * what the stand-in received. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ActivityController<my.activity> controller = Robolectric.buildActivity(my.activity.class).create().start();
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Activity activity = controller.get();
        new InputEntryRenderer(activity);
        new StartTimeDatePickerRenderer(activity);
        new StartTimeTimePickerRenderer(activity);
        new TextEditorRenderer(activity);
        activity.onBackPressed();
        System.out.println("The Mono stand-in received:");
        for (String line : mono.android.Runtime.received()) {
            System.out.println("  " + line);
        }
        System.out.println("Finishing after the back press: " + activity.isFinishing());
    }
}
