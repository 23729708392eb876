/*
 * Drives SetupActivity through its rows under Robolectric and checks what each stores in the
 * default shared preferences and what its labels then show. Helpers open the screen, tap a row and
 * take the dialog it shows, type into that dialog's text field and press OK, or click an item of a
 * list dialog, idling the main looper after each so queued work has run. Tests cover the limits
 * with unit conversion, bad input, the unit pickers, the sound switch, the vehicle type reset and
 * every tire swap.
 */
package com.peltarix.cartpms;

import static com.peltarix.cartpms.Sensors.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** SetupActivity as a monitor's setup icon opens it. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private SetupActivity setup;

    private void open() {
        setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String label(int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    private AlertDialog tap(int id) {
        setup.findViewById(id).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void type(int row, String input) {
        AlertDialog dialog = tap(row);
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int row, int item) {
        shadowOf(tap(row)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pressureLimitsAreStoredAsWholeKpaFromTheShownUnit() {
        open();
        // Stored limits are whole kPa, cut not rounded: 30 psi × 6.895 = 206.85 stores 206, shown
        // back as 206 / 6.895 = 29.9 psi; 20 psi gives 137.9, so 137 and 19.9.
        Object[][] cases = {
            // unit item, high typed, stored, shown, low typed, stored, shown
            {0, "2.5", 250, "2.5 Bar", "1.5", 150, "1.5 Bar"},
            {1, "30", 206, "29.9 Psi", "20", 137, "19.9 Psi"},
            {2, "220.9", 220, "220.0 Kpa", "150", 150, "150.0 Kpa"},
        };
        // Both limit rows must offer a numeric keypad with a decimal point;
        // onCreateInputConnection copies the field's input type into the EditorInfo.
        for (int row : new int[] {R.id.tv_p02, R.id.tv_p03}) {
            AlertDialog dialog = tap(row);
            EditorInfo keyboard = new EditorInfo();
            ((EditText) shadowOf(dialog).getView()).onCreateInputConnection(keyboard);
            assertEquals("a keypad with a decimal point", InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    keyboard.inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL);
            dialog.dismiss();
        }
        for (Object[] c : cases) {
            // The unit is chosen first, so the typed text is read in that unit; the high limit is
            // typed on tv_p02 and read from tv_m02, the low one typed and read on tv_m03.
            choose(R.id.tv_p05, (Integer) c[0]);
            type(R.id.tv_p02, (String) c[1]);
            assertEquals(c[2], prefs().getInt("hipsiseek", -1));
            assertEquals(c[3], label(R.id.tv_m02));
            type(R.id.tv_m03, (String) c[4]);
            assertEquals(c[5], prefs().getInt("lopsiseek", -1));
            assertEquals(c[6], label(R.id.tv_m03));
        }
    }

    @Test
    public void temperatureLimitIsStoredAsWholeCelsius() {
        open();
        type(R.id.tv_p04, "60");
        // With no unit chosen yet the value is taken as °C and stored unchanged.
        assertEquals("typed before any unit is chosen", 60, prefs().getInt("hightempseek", -1));
        assertEquals("60.0 °C", label(R.id.tv_m04));

        choose(R.id.tv_p06, 1);
        type(R.id.tv_m04, "100");
        // 100 °F is (100 − 32) × 5 / 9 = 37.8 °C, cut to 37; shown back, 37 × 9 / 5 + 32 = 98.6.
        assertEquals(37, prefs().getInt("hightempseek", -1));
        assertEquals("98.6 °F", label(R.id.tv_m04));
    }

    @Test
    public void emptyOrNonNumericInputKeepsTheOldLimit() {
        prefs().edit().putInt("hipsiseek", 230).putInt("lopsiseek", 150).putInt("hightempseek", 70).apply();
        open();
        type(R.id.tv_p02, "");
        type(R.id.tv_p03, "abc");
        type(R.id.tv_p04, "-");
        assertEquals(230, prefs().getInt("hipsiseek", -1));
        assertEquals(150, prefs().getInt("lopsiseek", -1));
        assertEquals(70, prefs().getInt("hightempseek", -1));
        // 230 kPa shows as 2.3 Bar, Bar being the unit when none is stored.
        assertEquals("2.3 Bar", label(R.id.tv_m02));
    }

    @Test
    public void unitPickersStoreTheUnitAndLabelsFollow() {
        open();
        String[] pressure = {"Bar", "Psi", "Kpa"};
        // Choosing from the last item down makes every pick change the unit, starting from Bar and
        // °C, and leaves those back in place at the end.
        for (int i = pressure.length - 1; i >= 0; i--) {
            choose(R.id.tv_m05, i);
            assertEquals(pressure[i], prefs().getString("psiformat", ""));
            assertEquals(pressure[i], label(R.id.tv_m05));
            assertTrue(label(R.id.tv_m02).endsWith(pressure[i]));
        }
        String[] temperature = {"°C", "°F"};
        for (int i = temperature.length - 1; i >= 0; i--) {
            choose(R.id.tv_m06, i);
            assertEquals(temperature[i], prefs().getString("tempformat", ""));
            assertEquals(temperature[i], label(R.id.tv_m06));
            assertTrue(label(R.id.tv_m04).endsWith(temperature[i]));
        }
    }

    @Test
    public void soundSwitchStoresAlarmSound() {
        prefs().edit().putBoolean("alarm_sound", true).apply();
        open();
        Switch sound = setup.findViewById(R.id.sw_sound);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(prefs().getBoolean("alarm_sound", true));
        sound.performClick();
        assertTrue(prefs().getBoolean("alarm_sound", false));
    }

    @Test
    public void vehicleTypeIsStoredEverySlotClearedAndRestartAsked() {
        open();
        // Rows pair the stored carformat with the label shown, in the order the loop picks items
        // 1, 2, 3 and 0.
        String[][] types = {{"Motorcycle", "Motorcycle"}, {"TricycleA", "Tricycle A"},
            {"TricycleB", "Tricycle B"}, {"Car", "Car"}};
        for (int item = 0; item < 4; item++) {
            fillSlots();
            // No pick repeats the one before, and the last one stores Car again.
            choose(R.id.tv_p08, (item + 1) % 4);
            assertEquals(types[item][0], prefs().getString("carformat", ""));
            assertEquals(types[item][1], label(R.id.tv_m08));
            for (int i = 1; i <= 4; i++) {
                // The "x" and -1 defaults show the keys were set to "" and 0, not removed.
                assertEquals("", prefs().getString("Mac" + i, "x"));
                assertEquals(0, prefs().getInt("Volt" + i, -1));
                assertEquals(0, prefs().getInt("Temp" + i, -1));
                assertEquals(0, prefs().getInt("Psi" + i, -1));
                assertFalse(prefs().getBoolean("Alarm" + i, true));
            }
            AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(setup.getString(R.string.NeedRestart), shadowOf(restart).getMessage().toString());
            assertEquals(setup.getString(R.string.Exit), restart.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // The restart dialog cannot be dismissed with back or an outside touch, so one of its
            // buttons must be pressed.
            assertFalse(shadowOf(restart).isCancelable());
        }
    }

    private static void fillSlots() {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 1; i <= 4; i++) {
            // Each slot i gets values that encode i (Mac ending in i, Volt 30 + i, Temp 20 + i,
            // Psi 400 + i), so a check can tell which slot's values moved where.
            editor.putString("Mac" + i, "AA:BB:CC:DD:EE:0" + i).putInt("Volt" + i, 30 + i)
                    .putInt("Temp" + i, 20 + i).putInt("Psi" + i, 400 + i).putBoolean("Alarm" + i, true);
        }
        editor.apply();
    }

    /** Opens the swap for the stored vehicle type, presses the picker's button, if any, and checks the result. */
    private void swap(String carformat, int button, int a, int b, boolean readingsMove) {
        prefs().edit().putString("carformat", carformat).apply();
        fillSlots();
        AlertDialog picker = tap(R.id.tv_p07);
        // A zero button means the Motorcycle case, where the swap follows the tap alone with no
        // picker button to press.
        if (button != 0) {
            picker.findViewById(button).performClick();
            assertFalse(picker.isShowing());
        }
        for (int i = 1; i <= 4; i++) {
            // from is the slot whose Mac should land in i: with a = 1 and b = 2, slot 1 must hold
            // the Mac ending 02 and slot 3 keeps its own.
            int from = (i == a) ? b : (i == b) ? a : i;
            // With readingsMove false, as for the Motorcycle, only the Macs trade places and each
            // slot keeps its own readings.
            int readings = readingsMove ? from : i;
            assertEquals("AA:BB:CC:DD:EE:0" + from, prefs().getString("Mac" + i, ""));
            assertEquals(30 + readings, prefs().getInt("Volt" + i, -1));
            assertEquals(20 + readings, prefs().getInt("Temp" + i, -1));
            assertEquals(400 + readings, prefs().getInt("Psi" + i, -1));
        }
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(setup.getString(R.string.tire_change_ok), shadowOf(done).getMessage().toString());
    }

    @Test
    public void tireSwapsMoveWhatTheirCommentsSay() {
        open();
        // Covers each of the six car pairs and three pairs per tricycle, one picker button each.
        swap("Car", R.id.btf01, 1, 2, true);
        swap("Car", R.id.btf02, 1, 3, true);
        swap("Car", R.id.btf03, 1, 4, true);
        swap("Car", R.id.btf04, 2, 3, true);
        swap("Car", R.id.btf05, 2, 4, true);
        swap("Car", R.id.btf06, 3, 4, true);
        swap("Motorcycle", 0, 1, 2, false);
        swap("TricycleA", R.id.ltria_c01, 1, 2, true);
        swap("TricycleA", R.id.ltria_c02, 2, 3, true);
        swap("TricycleA", R.id.ltria_c03, 1, 3, true);
        swap("TricycleB", R.id.ltrib_c01, 1, 2, true);
        swap("TricycleB", R.id.ltrib_c02, 1, 3, true);
        swap("TricycleB", R.id.ltrib_c03, 2, 3, true);
    }
}
