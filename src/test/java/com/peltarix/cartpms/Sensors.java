package com.peltarix.cartpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

/**
 * Test helper: the tire sensors this machine lacks, as advertisements handed to the running
 * service's BLE scanner, and the service started the way a monitor asks for it.
 */
final class Sensors {
    static final String A = "AA:BB:CC:DD:EE:01";
    static final String B = "AA:BB:CC:DD:EE:02";

    private Sensors() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A test's screens stay resumed, their receivers registered; a fresh manager keeps them out of the next test. */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Creates the service from the start request that a monitor made, with Bluetooth on. */
    static tpms_service startRequestedService() {
        Intent request = shadowOf(app()).getNextStartedService();
        shadowOf(adapter()).setEnabled(true);
        return Robolectric.buildService(tpms_service.class, request).create().startCommand(0, 1).get();
    }

    /** A sensor packet: volt in tenths of a volt, temp in °C, psi in tenths of absolute psi. */
    static ScanResult sensor(String mac, int volt, int temp, int psi) {
        return advert(mac, "TPMS_S", new byte[] {(byte) volt, (byte) temp, (byte) (psi >> 8), (byte) psi});
    }

    /** An advertisement with a local name and manufacturer data (company id 0x0100) after it. */
    static ScanResult advert(String mac, String name, byte[] makerData) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(name.length() + 1);
        adv.write(0x09);
        adv.writeBytes(name.getBytes());
        adv.write(makerData.length + 3);
        adv.write(0xFF);
        adv.write(0x00);
        adv.write(0x01);
        adv.writeBytes(makerData);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        return new ScanResult(adapter().getRemoteDevice(mac), record, -60, 0L);
    }

    /** Hands the result to the running scans' callbacks, then runs what they posted on the main thread. */
    static void hear(ScanResult result) {
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
