/*
 * Runs the same scenarios against each of the four monitor screens, using the Sensors helper to
 * start the service the screen requested and feed it fake advertisements. Every test works on the
 * screen's last tire and reads its views by resource name, built from the tire prefix and a
 * suffix. Assertions cover text, colours and the warning icon after a packet, the alarm tone,
 * receivers across pause and resume, the permission request, pairing success and timeout, and
 * clearing a tire.
 */
package com.peltarix.cartpms;

import static com.peltarix.cartpms.Sensors.A;
import static com.peltarix.cartpms.Sensors.B;
import static com.peltarix.cartpms.Sensors.app;
import static com.peltarix.cartpms.Sensors.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;

/** Each monitor, through the running service: readings, alarms, pairing and clearing. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Text colours the screens are expected to use for a temperature alarm (amber) and a pressure
     * alarm (orange).
     */
    static final int AMBER = Color.rgb(255, 199, 0);
    static final int ORANGE = Color.rgb(250, 100, 0);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> monitors() {
        // Each row gives a display name, the monitor class, the view id prefixes of its tires in
        // slot order and the ids of their pair buttons, in the same order.
        return List.of(
            new Object[] {"Car", CarActivity.class, new String[] {"carlu", "carru", "carld", "carrd"},
                new String[] {"lupair", "rupair", "ldpair", "rdpair"}},
            new Object[] {"Moto", MotoActivity.class, new String[] {"motomu", "motomd"},
                new String[] {"mupair", "mdpair"}},
            new Object[] {"TriA", TriAActivity.class, new String[] {"trialu", "triaru", "triamd"},
                new String[] {"trialupair", "triarupair", "triamdpair"}},
            new Object[] {"TriB", TriBActivity.class, new String[] {"tribmu", "tribld", "tribrd"},
                new String[] {"tribmupair", "tribldpair", "tribrdpair"}});
    }

    private final Class<? extends Activity> monitor;
    private final String tire;
    private final String pair;
    /** The last tire of the screen, so that each test leaves the first tire's own code aside. */
    private final int slot;
    private Activity screen;

    public MonitorTest(String name, Class<? extends Activity> monitor, String[] tires, String[] pairs) {
        this.monitor = monitor;
        // Slots start at 1, so the last tire's slot equals the tire count: 4 for the car, 2 for
        // the motorcycle and 3 for each tricycle.
        this.slot = tires.length;
        this.tire = tires[slot - 1];
        this.pair = pairs[slot - 1];
    }

    @Before
    public void setUp() throws Exception {
        // Runs before each test opens a screen, so that screen registers with the fresh manager.
        Sensors.resetBroadcasts();
    }

    private ActivityController<? extends Activity> open() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(monitor).setup();
        screen = controller.get();
        // Must follow setup, because the start request the helper reads is the one the screen made
        // while being created.
        Sensors.startRequestedService();
        return controller;
    }

    private View view(String name) {
        // Ids are looked up by name at run time, since each monitor names its views with its own
        // prefix.
        return screen.findViewById(app().getResources().getIdentifier(name, "id", app().getPackageName()));
    }

    private String text(String suffix) {
        return ((TextView) view(tire + suffix)).getText().toString();
    }

    private int color(String suffix) {
        return ((TextView) view(tire + suffix)).getCurrentTextColor();
    }

    @Test
    public void sensorPacketRedrawsItsTireInTheChosenUnitsWithAlarms() {
        prefs().edit().putString("Mac" + slot, A).putString("psiformat", "Psi")
                .putString("tempformat", "°F").putBoolean("alarm_sound", true).apply();
        open();
        // 2.4 V, 60 °C and 50.0 psi absolute (35.4 gauge, 244 kPa) raise bits 1, 2 and 4.
        Sensors.hear(Sensors.sensor(A, 24, 60, 500));

        assertEquals("35.4", text("_psi"));
        assertEquals("Psi", text("_pf"));
        // 60 °C shown in °F is 60 × 9 / 5 + 32 = 140.0.
        assertEquals("140.0°F", text("_temp"));
        assertEquals("2.4v", text("_volt"));
        assertEquals(ORANGE, color("_psi"));
        assertEquals(ORANGE, color("_pf"));
        assertEquals(AMBER, color("_temp"));
        // Voltage alarm colour; bit 1 is raised because 24 tenths is under the 25 the service
        // compares against.
        assertEquals(Color.YELLOW, color("_volt"));
        assertEquals(View.VISIBLE, view(tire + "I1").getVisibility());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void redrawFollowsUnitsVoltageAndEachAlarmBit() {
        prefs().edit().putString("Mac" + slot, A).apply();
        open();
        // 42.0 psi absolute is 27.4 psi gauge, 188.9 kPa: under the default 190 kPa limit.
        Sensors.hear(Sensors.sensor(A, 30, 25, 420));
        // With no psiformat stored the screen shows Bar: 188.9 kPa is 1.889 bar, shown as 1.9.
        assertEquals("1.9", text("_psi"));
        assertEquals("Bar", text("_pf"));
        assertEquals("25.0°C", text("_temp"));
        assertEquals("3.0v", text("_volt"));
        for (String field : new String[] {"_psi", "_pf", "_temp", "_volt"}) {
            assertEquals(Color.WHITE, color(field));
        }

        prefs().edit().putString("psiformat", "Kpa").apply();
        // Only the voltage bit is set here, so the pressure stays white and, as asserted below,
        // the warning icon stays hidden.
        Sensors.hear(Sensors.sensor(A, 24, 25, 420));
        assertEquals("188.9", text("_psi"));
        assertEquals("Kpa", text("_pf"));
        assertEquals(Color.YELLOW, color("_volt"));
        assertEquals(Color.WHITE, color("_psi"));
        assertEquals(View.INVISIBLE, view(tire + "I1").getVisibility());
        // alarm_sound was not stored in this test, and the test expects that to mean silence.
        assertTrue("no beep while alarm sound is off", ShadowToneGenerator.getPlayedTones().isEmpty());

        // At 1.0 V the screen is expected to show dashes for every reading and a dark grey
        // voltage.
        Sensors.hear(Sensors.sensor(A, 10, 25, 420));
        assertEquals("---", text("_psi"));
        assertEquals("---°C", text("_temp"));
        assertEquals("---v", text("_volt"));
        assertEquals(Color.DKGRAY, color("_volt"));
    }

    @Test
    public void warningIconHidesWhenTheNextPacketRaisesNoAlarm() {
        prefs().edit().putString("Mac" + slot, A).apply();
        open();
        Sensors.hear(Sensors.sensor(A, 30, 25, 500));
        assertEquals(View.VISIBLE, view(tire + "I1").getVisibility());

        // 420 tenths gives 188.9 kPa, under the 190 default, and 25 °C and 3.0 V raise nothing, so
        // Alarm is stored false.
        Sensors.hear(Sensors.sensor(A, 30, 25, 420));
        assertFalse(prefs().getBoolean("Alarm" + slot, true));
        assertEquals(Color.WHITE, color("_psi"));
        assertEquals(View.INVISIBLE, view(tire + "I1").getVisibility());
    }

    @Test
    public void eachResumeLeavesOneReceiverAndRedrawsWhatCameWhilePaused() {
        prefs().edit().putString("Mac" + slot, A).putBoolean("alarm_sound", true).apply();
        ActivityController<? extends Activity> controller = open();
        // The packet arrives while the screen is paused, so the later assertion checks that
        // resuming redraws from the stored preferences.
        controller.pause();
        Sensors.hear(Sensors.sensor(A, 30, 25, 420));
        // Resuming twice checks that registrations do not pile up: the single tone expected below
        // means one receiver handled the next packet.
        controller.resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.9", text("_psi"));

        ShadowToneGenerator.reset();
        Sensors.hear(Sensors.sensor(A, 30, 25, 500));
        assertEquals("one redraw, one beep", 1, ShadowToneGenerator.getPlayedTones().size());
        // Advances the main looper clock one second so delayed tasks still queued run before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void firstLaunchAsksForBothLocationPermissionsInOneRequest() {
        open();
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void pairButtonStoresTheFirstSensorThatNoTireHolds() {
        // Sensor A belongs to slot 1, not the tested slot, so the first packet checks that a
        // sensor paired to another tire is skipped.
        prefs().edit().putString("Mac1", A).apply();
        open();
        view(pair).performClick();
        assertTrue(prefs().getBoolean("learn", false));

        Sensors.hear(Sensors.sensor(A, 30, 25, 440));
        assertEquals("", prefs().getString("Mac" + slot, ""));
        assertTrue("a sensor of another tire is not taken", prefs().getBoolean("learn", false));

        // B is held by no slot, so it is stored for the tested tire, learn goes false and the
        // pair_ok dialog shows.
        Sensors.hear(Sensors.sensor(B, 30, 25, 440));
        assertEquals(B, prefs().getString("Mac" + slot, ""));
        assertFalse(prefs().getBoolean("learn", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.pair_ok), shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, view(pair).getVisibility());
    }

    @Test
    public void pairingThatHearsNoNewSensorIn30SecondsShowsTheFailureDialog() throws Exception {
        prefs().edit().putString("Mac" + slot, A).apply();
        open();
        view(pair).performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Real time, not looper time, is waited on, up to 40 seconds against the 30 the test name
        // gives, polling every 200 ms and running main-thread work until learn goes false.
        long end = System.currentTimeMillis() + 40_000;
        while (prefs().getBoolean("learn", false) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.pair_err), shadowOf(dialog).getMessage().toString());
        assertFalse(progress.isShowing());
        // The "x" default tells a slot stored as "" from a removed key; after the failed pairing
        // the slot that held A is empty.
        assertEquals("", prefs().getString("Mac" + slot, "x"));
    }

    private AlertDialog longPressTire() {
        view(tire).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.Clear_Tire), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void longPressAndClearUnpairsAnAlarmedTire() {
        prefs().edit().putString("Mac" + slot, A).apply();
        open();
        Sensors.hear(Sensors.sensor(A, 30, 25, 500));
        assertEquals(View.VISIBLE, view(tire + "I1").getVisibility());

        // The positive button, labelled Issue03, keeps the pairing: the next packet still lands
        // and the icon stays.
        Button keep = longPressTire().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.Issue03), keep.getText().toString());
        keep.performClick();
        Sensors.hear(Sensors.sensor(A, 30, 25, 500));
        assertEquals(A, prefs().getString("Mac" + slot, ""));
        assertEquals(View.VISIBLE, view(tire + "I1").getVisibility());

        Button clear = longPressTire().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(screen.getString(R.string.Issue02), clear.getText().toString());
        clear.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("Mac" + slot, "x"));
        assertEquals("---", text("_psi"));
        assertEquals(View.VISIBLE, view(pair).getVisibility());
        assertEquals(View.INVISIBLE, view(tire + "I1").getVisibility());
    }
}
