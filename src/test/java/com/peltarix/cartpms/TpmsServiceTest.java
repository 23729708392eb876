/*
 * Runs the sensor service under Robolectric the way CarActivity starts it, then feeds it
 * advertisements and checks what it writes to shared preferences and what it broadcasts. Each test
 * first writes which slot holds a sensor ("Mac" plus a slot number), starts the service, passes
 * packets to it through Sensors.hear and reads back the stored values and the alarm bits. A local
 * receiver registered before each test collects the slot number of every "cartpms-message"
 * broadcast. The last two tests cover Bluetooth being off or unsupported and the restart that
 * follows destroying the service.
 */
package com.peltarix.cartpms;

import static com.peltarix.cartpms.Sensors.A;
import static com.peltarix.cartpms.Sensors.B;
import static com.peltarix.cartpms.Sensors.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

/** The sensor service, started as a monitor starts it. */
@RunWith(RobolectricTestRunner.class)
public class TpmsServiceTest {
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> slots = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Sensors.resetBroadcasts();
        LocalBroadcastManager.getInstance(Sensors.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The -1 default makes a broadcast that lacks the extra show up as a distinct
                // value.
                slots.add(intent.getIntExtra("cartpms-cmd", -1));
            }
        }, new IntentFilter("cartpms-message"));
    }

    private tpms_service startFromMonitor() {
        // Setting up the activity is what requests the service; the helper then starts the service
        // from that request.
        Robolectric.buildActivity(CarActivity.class).setup();
        return Sensors.startRequestedService();
    }

    @Test
    public void pairedSensorPacketIsStoredForItsSlotAndBroadcast() {
        prefs().edit().putString("Mac3", A).apply();
        tpms_service service = startFromMonitor();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification must carry the ongoing flag, so the user cannot swipe it
        // away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Sensors.hear(Sensors.sensor(A, 31, -5, 460));

        SharedPreferences p = prefs();
        assertEquals(A, p.getString("Mac", ""));
        assertEquals(31, p.getInt("Volt3", 0));
        assertEquals(-5, p.getInt("Temp3", 0));
        assertEquals(460, p.getInt("Psi3", 0));
        // Pressure 460 is above the default high limit, so only bit 4 is set, matching the next
        // test's table.
        assertEquals(4, p.getInt("AlarmFg3", -1));
        assertTrue(p.getBoolean("Alarm3", false));
        // Exactly one broadcast, carrying slot 3, must arrive for the one packet.
        assertEquals(List.of(3), slots);
    }

    @Test
    public void alarmBitsFollowTheLimits() {
        prefs().edit().putString("Mac1", A).putInt("lopsiseek", 100).apply();
        startFromMonitor();
        // 42.0 psi absolute is 27.4 psi gauge, 188.9 kPa: between 100 and 190.
        int[][] cases = {
            {25, 50, 420, 0},
            {24, 50, 420, 1},
            {25, 51, 420, 2},
            {25, 50, 430, 4},
            {25, 50, 290, 8},
            {20, 90, 100, 1 | 2 | 8},
        };
        // Each row is voltage, temperature, pressure and the expected bits: 1 for low voltage, 2
        // for high temperature, 4 for high pressure, 8 for low pressure. The last row sets three
        // of them, giving 11.
        for (int[] c : cases) {
            Sensors.hear(Sensors.sensor(A, c[0], c[1], c[2]));
            assertEquals(c[3], prefs().getInt("AlarmFg1", -1));
            // The default is the opposite of the expected value, so a missing "Alarm1" key fails
            // the check.
            assertEquals(c[3] != 0, prefs().getBoolean("Alarm1", c[3] == 0));
        }
        // Raising both limits without restarting the service must clear the bits for temperature
        // 60 and pressure 430.
        prefs().edit().putInt("hightempseek", 60).putInt("hipsiseek", 200).apply();
        Sensors.hear(Sensors.sensor(A, 25, 60, 430));
        assertEquals(0, prefs().getInt("AlarmFg1", -1));
    }

    @Test
    public void sensorThatNoSlotHoldsOnlyWritesMacAndBroadcastsZero() {
        prefs().edit().putString("Mac1", A).apply();
        startFromMonitor();
        // B is not stored in any slot, so only "Mac" changes, the broadcast carries slot 0 and no
        // slot values are written.
        Sensors.hear(Sensors.sensor(B, 30, 20, 440));
        assertEquals(B, prefs().getString("Mac", ""));
        assertEquals(List.of(0), slots);
        for (int i = 1; i <= 4; i++) {
            assertFalse(prefs().contains("Volt" + i));
            assertFalse(prefs().contains("AlarmFg" + i));
        }
    }

    @Test
    public void advertisementsThatAreNotSensorsAreIgnored() {
        prefs().edit().putString("Mac1", A).apply();
        startFromMonitor();
        // One advertisement has a different name, the other has the expected name but only two
        // payload bytes; neither may write or broadcast anything.
        Sensors.hear(Sensors.advert(A, "Phone", new byte[] {30, 20, 1, (byte) 0xB8}));
        Sensors.hear(Sensors.advert(A, "TPMS_S", new byte[] {30, 20}));
        assertFalse(prefs().contains("Mac"));
        assertFalse(prefs().contains("Volt1"));
        assertTrue(slots.isEmpty());
    }

    @Test
    public void bluetoothOffOrMissingScansNothing() {
        Robolectric.buildActivity(CarActivity.class).setup();
        Intent request = shadowOf(Sensors.app()).getNextStartedService();
        // Bluetooth is off when the service is created and is turned on afterwards, yet no scan
        // may have been registered.
        shadowOf(Sensors.adapter()).setEnabled(false);
        tpms_service service = Robolectric.buildService(tpms_service.class, request).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(Sensors.adapter()).setEnabled(true);
        assertTrue(shadowOf(Sensors.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported, creating and destroying the service must finish without
        // throwing.
        Robolectric.buildService(tpms_service.class, request).create().destroy();
    }

    @Test
    public void destroyedServiceIsStartedAgainThroughTheReceiver() {
        Robolectric.buildActivity(CarActivity.class).setup();
        Intent request = shadowOf(Sensors.app()).getNextStartedService();
        shadowOf(Sensors.adapter()).setEnabled(true);
        ServiceController<tpms_service> controller = Robolectric.buildService(tpms_service.class, request).create();
        controller.destroy();
        // Idling the main looper lets the work queued by destroy run before the new start request
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(Sensors.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Intent restarted = shadowOf(Sensors.app()).getNextStartedService();
        assertNotNull(restarted);
        assertEquals(tpms_service.class.getName(), restarted.getComponent().getClassName());
    }
}
