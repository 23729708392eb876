/*
 * Reads the vehicle type from the default shared preferences, starts the matching monitor screen
 * and finishes at once, so back navigation skips the launcher.
 */
package com.peltarix.cartpms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Launcher. Opens the monitor for the vehicle type that SetupActivity.chooseVehicleType stored
 * under "carformat" ("Car" when unset) and finishes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sPre = PreferenceManager.getDefaultSharedPreferences(this);
        String ct = sPre.getString("carformat", "Car");
        Class<?> monitor = CarActivity.class;
        // compareTo equal to zero is an exact, case-sensitive match; any other stored value, such
        // as "Car" or an unknown name, keeps CarActivity.
        if (ct.compareTo("Motorcycle") == 0) monitor = MotoActivity.class;
        if (ct.compareTo("TricycleA") == 0) monitor = TriAActivity.class;
        if (ct.compareTo("TricycleB") == 0) monitor = TriBActivity.class;
        startActivity(new Intent(this, monitor));
        finish();
    }
}
