package com.peltarix.cartpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part that Android plays on a phone: starts the launcher activity that the
 * manifest names, the activity it opens and the service that activity starts, then prints what
 * the screen shows, top to bottom. It asserts nothing and is not part of the test run; README.md
 * gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(launcherClass, launch).setup().get();

        Intent opened = shadowOf(first).getNextStartedActivity();
        Class<? extends Activity> screenClass =
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, opened).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(tpms_service.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("launcher: " + launcherClass.getSimpleName()
                + ", screen: " + screenClass.getSimpleName()
                + ", service: " + service.getComponent().getShortClassName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
