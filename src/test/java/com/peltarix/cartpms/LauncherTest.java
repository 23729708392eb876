/*
 * Checks under Robolectric that the launcher starts the monitor matching the stored carformat and
 * then finishes, and that every monitor's setup icon starts SetupActivity, whose back icon
 * finishes it. Both tests loop over their cases inside one test method, so preferences and
 * activities from one case remain while the next runs.
 */
package com.peltarix.cartpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher opens the stored vehicle's monitor, and each monitor opens and leaves the settings. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheMonitorOfTheStoredVehicleType() {
        // Each row pairs a stored carformat with the monitor expected; putString with null acts as
        // remove, so the null row checks the "Car" default.
        Object[][] cases = {
            {null, CarActivity.class},
            {"Car", CarActivity.class},
            {"Motorcycle", MotoActivity.class},
            {"TricycleA", TriAActivity.class},
            {"TricycleB", TriBActivity.class},
        };
        for (Object[] c : cases) {
            // commit writes synchronously, so the new value is in place before the launcher's
            // onCreate reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("carformat", (String) c[0]).commit();
            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // setup has already run onCreate, which started the monitor and called finish, so the
            // started intent is recorded before this check.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
            assertTrue(launcher.isFinishing());
        }
    }

    @Test
    public void setupIconOpensSettingsAndBackIconReturns() {
        Object[][] monitors = {
            {CarActivity.class, R.id.carivSetup},
            {MotoActivity.class, R.id.motoivSetup},
            {TriAActivity.class, R.id.triaivSetup},
            {TriBActivity.class, R.id.tribivSetup},
        };
        for (Object[] m : monitors) {
            @SuppressWarnings("unchecked")
            Activity monitor = Robolectric.buildActivity((Class<Activity>) m[0]).setup().get();
            monitor.findViewById((Integer) m[1]).performClick();
            Intent opened = shadowOf(monitor).getNextStartedActivity();
            assertEquals(SetupActivity.class.getName(), opened.getComponent().getClassName());

            ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class, opened).setup();
            setup.get().findViewById(R.id.ivs_back).performClick();
            assertTrue(setup.get().isFinishing());
        }
    }
}
