package com.peltarix.cartpms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Foreground service that scans BLE advertisements and stores each tire sensor's readings in the
 * default shared preferences, where the monitors read them.
 *
 * A sensor advertises a local name starting with "TPMS" and manufacturer-specific data whose 4
 * bytes after the 2-byte company id are: the voltage in tenths of a volt (unsigned byte), the
 * temperature in whole °C (signed byte) and the absolute pressure in tenths of psi (unsigned 16
 * bits, big-endian). They are stored unchanged as VoltN, TempN and PsiN. Other advertisements
 * are ignored.
 *
 * Every packet writes the sensor's address under "Mac" and broadcasts "cartpms-message" with
 * "cartpms-cmd" set to the slot (1 to 4) whose MacN holds that address, or 0 for none.
 */
public class tpms_service extends Service {
    private static final String TAG = "CARTPMS";
    private static final String CHANNEL_ID = "cartpms";
    private static final int NOTIFICATION_ID = 1;

    SharedPreferences sPre;
    BluetoothLeScanner scanner;

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) return;
            String name = record.getDeviceName();
            if (name == null || !name.startsWith("TPMS")) return;
            SparseArray<byte[]> maker = record.getManufacturerSpecificData();
            if (maker == null || maker.size() == 0) return;
            byte[] data = maker.valueAt(0);
            if (data == null || data.length < 4) return;
            int volt = data[0] & 0xFF;
            int temp = data[1];
            int psi = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            store(result.getDevice().getAddress(), volt, temp, psi);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sPre = PreferenceManager.getDefaultSharedPreferences(this);
        startForeground(NOTIFICATION_ID, buildNotification());

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "Bluetooth is off or missing, no scan");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanCallback);
    }

    Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes "Mac", and for a paired sensor its slot's readings and alarms, then tells the screens.
     */
    void store(String mac, int volt, int temp, int psi) {
        int slot = 0;
        for (int i = 1; i <= 4; i++) {
            if (mac.compareTo(sPre.getString("Mac" + i, "")) == 0) slot = i;
        }
        SharedPreferences.Editor editor = sPre.edit().putString("Mac", mac);
        if (slot > 0) {
            int fg = alarmFlags(volt, temp, psi);
            editor.putInt("Volt" + slot, volt)
                    .putInt("Temp" + slot, temp)
                    .putInt("Psi" + slot, psi)
                    .putInt("AlarmFg" + slot, fg)
                    .putBoolean("Alarm" + slot, fg != 0);
        }
        editor.apply();

        Intent intent = new Intent("cartpms-message");
        intent.putExtra("cartpms-cmd", slot);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * AlarmFg bits as the screens read them: 1 voltage below 2.5 V, 2 temperature above
     * hightempseek (°C), 4 gauge pressure above hipsiseek and 8 below lopsiseek (kPa).
     */
    int alarmFlags(int volt, int temp, int psi) {
        int fg = 0;
        double kpa = (psi / 10.0 - 14.6) * 6.895;
        if (volt < 25) fg |= 1;
        if (temp > sPre.getInt("hightempseek", 50)) fg |= 2;
        if (kpa > sPre.getInt("hipsiseek", 190)) fg |= 4;
        if (kpa < sPre.getInt("lopsiseek", 0)) fg |= 8;
        return fg;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (scanner != null) scanner.stopScan(scanCallback);
        // RestartServiceReceiver starts this service again.
        sendBroadcast(new Intent(this, RestartServiceReceiver.class));
        super.onDestroy();
    }
}
