package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's activity manager under Robolectric: launches an activity and delivers new
 * intents to it. When an activity recreates itself, Android relaunches it with its current intent
 * (the one last given to setIntent); Robolectric would reuse the first intent, so it is kept in step.
 */
public final class Launcher {
    private Launcher() {}

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        keepIntent(controller);
        return controller.start().postCreate(null).resume().visible();
    }

    public static void deliver(ActivityController<?> controller, Intent intent) {
        controller.newIntent(intent);
        keepIntent(controller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void keepIntent(ActivityController<?> controller) {
        ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
    }
}
