/*
 * Shows a four-slot tire monitor screen whose readings all come from the default shared
 * preferences, and lets the user pair a sensor address into each slot. A local broadcast receiver
 * turns incoming commands into numbered messages for one main-thread Handler. That Handler redraws
 * one slot (codes 1–4), resets every slot (0), or ends a pairing attempt (10 for failure, 11 for
 * success). Pairing is coordinated only through the shared "learn" flag: a click sets it and
 * starts a 30-second polling thread, the receiver clears it when a new address arrives, and
 * whichever side sees the change first decides the outcome. onCreate starts tpms_service, and
 * onResume and onRestart repaint all four slots from stored values.
 */
package com.peltarix.cartpms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The views for each slot share a prefix (lu, ru, ld, rd), and each prefix matches a
 * preference-key suffix (1, 2, 3, 4) and a Handler code (1, 2, 3, 4).
 */
public class CarActivity  extends Activity {

    /**
     * Default shared preferences. Every reading, alarm flag, paired address and the learn flag are
     * read from here rather than kept in fields, so the views change only when a message asks the
     * Handler to read them again.
     */
    SharedPreferences sPre;
    /**
     * Pair buttons for the four slots. Each is shown while its slot has no usable stored address
     * and hidden once one is stored; clicking one starts pairing for that slot.
     */
    ImageView   lupair;
    ImageView   ldpair;
    ImageView   rupair;
    ImageView   rdpair;

    /**
     * Spinner shown while pairing runs. Each pair click replaces it, and message 10 or 11
     * dismisses it.
     */
    ProgressDialog pd = null;
    /**
     * Request code sent with both location permission requests in startSensorService.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION=1;

    /**
     * Tire images. A long press on one offers to clear that slot's stored address.
     */
    ImageView   carlu;
    ImageView   carru;
    ImageView   carld;
    ImageView   carrd;

    ImageView   carivMessage;
    ImageView   carivicon1;
    ImageView   carivSetup;

    /**
     * Text views for one slot: pressure value, voltage, pressure unit label, and temperature with
     * its unit. The other three slots repeat this same set of four.
     */
    TextView    carlu_psi;
    TextView    carlu_volt;
    TextView    carlu_pf;
    TextView    carlu_temp;
    TextView    carru_psi;
    TextView    carru_volt;
    TextView    carru_pf;
    TextView    carru_temp;
    TextView    carld_psi;
    TextView    carld_volt;
    TextView    carld_pf;
    TextView    carld_temp;
    TextView    carrd_psi;
    TextView    carrd_volt;
    TextView    carrd_pf;
    TextView    carrd_temp;

    TextView    carTitle;
    TextView    carmessage;

    /**
     * Pressure alert icons. An icon is visible only while its slot is ready, its alarm is on, and
     * its flag word has bit 4 or bit 8 set.
     */
    ImageView   carluI1;
    ImageView   carruI1;
    ImageView   carldI1;
    ImageView   carrdI1;

    /**
     * Slot (1–4) that the current pairing attempt fills on success. The pair click sets it before
     * learn is set, and message 11 reads it.
     */
    int LearnPtr=0;
    /**
     * Screen mode. The receiver forwards slot updates only while this is 0, and back press exits
     * only while it is 0.
     */
    int nowMode;

    /**
     * Created on the main thread during construction, so it is bound to the main looper. The
     * pairing threads can call SendMessage, and every view change still runs on the UI thread.
     * Messages carry only a what code and are handled in the order they were queued.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            String tfor,pfor;
            int tf=0,pf=0;
            boolean Ready1,Ready2,Ready3,Ready4;
            int Volt,Psi,Temp;
            float ft,fp,fv;
            // Codes 1–4 redraw one slot from preferences, 0 resets all slots, and 10 and 11 end a
            // pairing attempt. Any other code is ignored.
            switch (msg.what) {
                case 1:         //LU
                    // Units are read again on every update, so a change made in settings shows on
                    // the next message without a restart.
                    tfor = sPre.getString("tempformat", "\u00B0C");
                    pfor = sPre.getString("psiformat", "Bar");
                    // tf and pf start at 0, so an unrecognised stored unit falls back to the
                    // Celsius and Bar formulas. The stored unit text is still used as the suffix.
                    if (tfor.compareTo("°C") == 0) tf = 0;
                    if (tfor.compareTo("°F") == 0) tf = 1;
                    if (pfor.compareTo("Bar") == 0) pf = 0;
                    if (pfor.compareTo("Psi") == 0) pf = 1;
                    if (pfor.compareTo("Kpa") == 0) pf = 2;

                    // Raw integers: voltage and pressure are stored in tenths, and temperature is
                    // used as stored. A missing key reads as 0.
                    Volt = sPre.getInt("Volt1", 0);
                    Temp = sPre.getInt("Temp1", 0);
                    Psi = sPre.getInt("Psi1", 0);
                    carlu_pf.setText(pfor);
                    // A slot counts as ready only if its voltage is above 10 (over 1.0 v once
                    // scaled) and its stored paired address is longer than six characters. & binds
                    // tighter than ?:, so the next line is a plain AND of both tests.
                    Ready1 = (Volt > 10) ? true : false;
                    Ready1 = Ready1 & (sPre.getString("Mac1", "").length() > 6) ? true : false;
                    if (Ready1) {
                        ft = Temp;
                        // Stored pressure is in tenths, so it is divided by 10 before the 14.6
                        // offset below is taken off.
                        fp = Psi / 10.0f;
                        switch (tf) {
                            case 0:
                                // %2.1f always prints one decimal and uses the default locale, so
                                // the decimal mark can be a comma on some devices.
                                carlu_temp.setText(String.format("%2.1f", ft) + tfor);
                                break;
                            case 1:
                                // Example: a stored 25 becomes 32 + 9 × 25 / 5 = 77.0, shown with
                                // the stored °F suffix.
                                carlu_temp.setText(String.format("%2.1f", (32.0f + (9.0f * ft / 5.0f))) + tfor);
                                break;
                        }
                        // Example: Psi 476 gives fp 47.6, and taking off 14.6 leaves 33.0. That
                        // shows as 33.0 in Psi, 2.3 in Bar (33.0 × 0.06895) and 227.5 in Kpa (33.0
                        // × 6.895), the usual bar and kPa per psi factors.
                        switch (pf) {
                            case 0:
                                carlu_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
                                break;
                            case 1:
                                carlu_psi.setText(String.format("%2.1f", fp - 14.6));
                                break;
                            case 2:
                                carlu_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));
                                break;
                        }

                        // Example: Volt 30 is shown as 3.0v.
                        fv = Volt;
                        fv = fv / 10.0f;
                        carlu_volt.setText(String.format("%2.1f", fv) + "v");

                        // Alarm colouring applies only when the slot's alarm flag is on. The bits
                        // of AlarmFg then choose what is coloured: bit 2 the temperature, bit 4 or
                        // 8 the pressure and its unit plus the icon, and bit 1 the voltage.
                        if (sPre.getBoolean("Alarm1", false)) {
                            int fg = sPre.getInt("AlarmFg1", 0);
                            if ((fg & 2) == 2) carlu_temp.setTextColor(Color.rgb(255, 199, 0));
                            else carlu_temp.setTextColor(Color.WHITE);

                            // Either pressure bit raises the same highlight. | evaluates both
                            // tests, and neither has side effects.
                            if ((((fg & 4) == 4) | ((fg & 8) == 8))) {
                                carlu_psi.setTextColor(Color.rgb(250, 100, 0));
                                carlu_pf.setTextColor(Color.rgb(250, 100, 0));
                                carluI1.setVisibility(View.VISIBLE);
                            } else {
                                carlu_psi.setTextColor(Color.WHITE);
                                carlu_pf.setTextColor(Color.WHITE);
                                carluI1.setVisibility(View.INVISIBLE);
                            }

                            if ((fg & 1) == 1) carlu_volt.setTextColor(Color.YELLOW);
                            else carlu_volt.setTextColor(Color.WHITE);

                            // Sound depends only on the alarm flag and the alarm_sound setting,
                            // not on which bits are set. Each redraw of an alarmed slot therefore
                            // beeps once.
                            if (sPre.getBoolean("alarm_sound", false)) Beep();
                        } else {
                            // Alarm off: all text returns to white and the icon is hidden, which
                            // clears colours left from an earlier alarmed redraw.
                            carlu_temp.setTextColor(Color.WHITE);
                            carlu_psi.setTextColor(Color.WHITE);
                            carlu_pf.setTextColor(Color.WHITE);
                            carlu_volt.setTextColor(Color.WHITE);
                            carluI1.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        // Not ready: grey dashes replace the readings. The temperature keeps its
                        // unit suffix, and the unit label shows dashes followed by the unit text.
                        carlu_temp.setTextColor(Color.DKGRAY);
                        carlu_psi.setTextColor(Color.DKGRAY);
                        carlu_pf.setTextColor(Color.DKGRAY);
                        carlu_volt.setTextColor(Color.DKGRAY);

                        carlu_temp.setText("---" + tfor);
                        carlu_psi.setText("---");
                        carlu_pf.setText("---" + pfor);
                        carlu_volt.setText("---v");

                        carluI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Same steps as slot 1, using the keys ending in 2 and the ru views.
                case 2: //RU
                    tfor = sPre.getString("tempformat", "\u00B0C");
                    pfor = sPre.getString("psiformat", "Bar");
                    if (tfor.compareTo("°C") == 0) tf = 0;
                    if (tfor.compareTo("°F") == 0) tf = 1;
                    if (pfor.compareTo("Bar") == 0) pf = 0;
                    if (pfor.compareTo("Psi") == 0) pf = 1;
                    if (pfor.compareTo("Kpa") == 0) pf = 2;

                    Volt = sPre.getInt("Volt2", 0);
                    Temp = sPre.getInt("Temp2", 0);
                    Psi = sPre.getInt("Psi2", 0);
                    carru_pf.setText(pfor);
                    Ready2 = (Volt > 10) ? true : false;
                    Ready2 = Ready2 & (sPre.getString("Mac2", "").length() > 6) ? true : false;

                    if (Ready2) {
                        ft = Temp;
                        fp = Psi / 10.0f;
                        switch (tf) {
                            case 0:
                                carru_temp.setText(String.format("%2.1f", ft) + tfor);
                                break;
                            case 1:
                                carru_temp.setText(String.format("%2.1f", (32.0f + (9.0f * ft / 5.0f))) + tfor);
                                break;
                        }

                        switch (pf) {
                            case 0:
                                carru_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
                                break;
                            case 1:
                                carru_psi.setText(String.format("%2.1f", fp - 14.6));
                                break;
                            case 2:
                                carru_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));
                                break;
                        }
                        fv = Volt;
                        fv = fv / 10.0f;
                        carru_volt.setText(String.format("%2.1f", fv) + "v");

                        if (sPre.getBoolean("Alarm2", false)) {
                            int fg = sPre.getInt("AlarmFg2", 0);
                            if ((fg & 2) == 2) carru_temp.setTextColor(Color.rgb(255, 199, 0));
                            else carru_temp.setTextColor(Color.WHITE);

                            if ((((fg & 4) == 4) | ((fg & 8) == 8))) {
                                carru_psi.setTextColor(Color.rgb(250, 100, 0));
                                carru_pf.setTextColor(Color.rgb(250, 100, 0));
                                carruI1.setVisibility(View.VISIBLE);
                            } else {
                                carru_psi.setTextColor(Color.WHITE);
                                carru_pf.setTextColor(Color.WHITE);
                                carruI1.setVisibility(View.INVISIBLE);
                            }

                            if ((fg & 1) == 1) carru_volt.setTextColor(Color.YELLOW);
                            else carru_volt.setTextColor(Color.WHITE);
                            if (sPre.getBoolean("alarm_sound", false)) Beep();

                        } else {
                            carru_temp.setTextColor(Color.WHITE);
                            carru_psi.setTextColor(Color.WHITE);
                            carru_pf.setTextColor(Color.WHITE);
                            carru_volt.setTextColor(Color.WHITE);
                            carruI1.setVisibility(View.INVISIBLE);

                        }
                    } else {
                        carru_temp.setTextColor(Color.DKGRAY);
                        carru_psi.setTextColor(Color.DKGRAY);
                        carru_pf.setTextColor(Color.DKGRAY);
                        carru_volt.setTextColor(Color.DKGRAY);

                        carru_temp.setText("---" + tfor);
                        carru_psi.setText("---");
                        carru_pf.setText("---" + pfor);
                        carru_volt.setText("---v");
                        carruI1.setVisibility(View.INVISIBLE);

                    }
                    break;
                // Same steps as slot 1, using the keys ending in 3 and the ld views.
                case 3: //LD
                    tfor = sPre.getString("tempformat", "\u00B0C");
                    pfor = sPre.getString("psiformat", "Bar");
                    if (tfor.compareTo("°C") == 0) tf = 0;
                    if (tfor.compareTo("°F") == 0) tf = 1;
                    if (pfor.compareTo("Bar") == 0) pf = 0;
                    if (pfor.compareTo("Psi") == 0) pf = 1;
                    if (pfor.compareTo("Kpa") == 0) pf = 2;

                    Volt = sPre.getInt("Volt3", 0);
                    Temp = sPre.getInt("Temp3", 0);
                    Psi = sPre.getInt("Psi3", 0);
                    carld_pf.setText(pfor);
                    Ready3 = (Volt > 10) ? true : false;
                    Ready3 = Ready3 & (sPre.getString("Mac3", "").length() > 6) ? true : false;

                    if (Ready3) {
                        ft = Temp;
                        fp = Psi / 10.0f;
                        switch (tf) {
                            case 0:
                                carld_temp.setText(String.format("%2.1f", ft) + tfor);
                                break;
                            case 1:
                                carld_temp.setText(String.format("%2.1f", (32.0f + (9.0f * ft / 5.0f))) + tfor);
                                break;
                        }

                        switch (pf) {
                            case 0:
                                carld_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
                                break;
                            case 1:
                                carld_psi.setText(String.format("%2.1f", fp - 14.6));
                                break;
                            case 2:
                                carld_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));
                                break;
                        }
                        fv = Volt;
                        fv = fv / 10.0f;
                        carld_volt.setText(String.format("%2.1f", fv) + "v");

                        if (sPre.getBoolean("Alarm3", false)) {
                            int fg = sPre.getInt("AlarmFg3", 0);
                            if ((fg & 2) == 2) carld_temp.setTextColor(Color.rgb(255, 199, 0));
                            else carld_temp.setTextColor(Color.WHITE);

                            if ((((fg & 4) == 4) | ((fg & 8) == 8))) {
                                carld_psi.setTextColor(Color.rgb(250, 100, 0));
                                carld_pf.setTextColor(Color.rgb(250, 100, 0));
                                carldI1.setVisibility(View.VISIBLE);
                            } else {
                                carld_psi.setTextColor(Color.WHITE);
                                carld_pf.setTextColor(Color.WHITE);
                                carldI1.setVisibility(View.INVISIBLE);
                            }

                            if ((fg & 1) == 1) carld_volt.setTextColor(Color.YELLOW);
                            else carld_volt.setTextColor(Color.WHITE);
                            if (sPre.getBoolean("alarm_sound", false)) Beep();
                        } else {
                            carld_temp.setTextColor(Color.WHITE);
                            carld_psi.setTextColor(Color.WHITE);
                            carld_pf.setTextColor(Color.WHITE);
                            carld_volt.setTextColor(Color.WHITE);
                            carldI1.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        carld_temp.setTextColor(Color.DKGRAY);
                        carld_psi.setTextColor(Color.DKGRAY);
                        carld_pf.setTextColor(Color.DKGRAY);
                        carld_volt.setTextColor(Color.DKGRAY);

                        carld_temp.setText("---" + tfor);
                        carld_psi.setText("---");
                        carld_pf.setText("---" + pfor);
                        carld_volt.setText("---v");
                        carldI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Same steps as slot 1, using the keys ending in 4 and the rd views.
                case 4: //RD
                    tfor = sPre.getString("tempformat", "\u00B0C");
                    pfor = sPre.getString("psiformat", "Bar");
                    if (tfor.compareTo("°C") == 0) tf = 0;
                    if (tfor.compareTo("°F") == 0) tf = 1;
                    if (pfor.compareTo("Bar") == 0) pf = 0;
                    if (pfor.compareTo("Psi") == 0) pf = 1;
                    if (pfor.compareTo("Kpa") == 0) pf = 2;

                    Volt = sPre.getInt("Volt4", 0);
                    Temp = sPre.getInt("Temp4", 0);
                    Psi = sPre.getInt("Psi4", 0);
                    carrd_pf.setText(pfor);
                    Ready4 = (Volt > 10) ? true : false;
                    Ready4 = Ready4 & (sPre.getString("Mac4", "").length() > 6) ? true : false;

                    if (Ready4) {
                        ft = Temp;
                        fp = Psi / 10.0f;
                        switch (tf) {
                            case 0:
                                carrd_temp.setText(String.format("%2.1f", ft) + tfor);
                                break;
                            case 1:
                                carrd_temp.setText(String.format("%2.1f", (32.0f + (9.0f * ft / 5.0f))) + tfor);
                                break;
                        }

                        switch (pf) {
                            case 0:
                                carrd_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
                                break;
                            case 1:
                                carrd_psi.setText(String.format("%2.1f", fp - 14.6));
                                break;
                            case 2:
                                carrd_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));
                                break;
                        }

                        fv = Volt;
                        fv = fv / 10.0f;
                        carrd_volt.setText(String.format("%2.1f", fv) + "v");

                        if (sPre.getBoolean("Alarm4", false)) {
                            int fg = sPre.getInt("AlarmFg4", 0);
                            if ((fg & 2) == 2) carrd_temp.setTextColor(Color.rgb(255, 199, 0));
                            else carrd_temp.setTextColor(Color.WHITE);

                            if ((((fg & 4) == 4) | ((fg & 8) == 8))) {
                                carrd_psi.setTextColor(Color.rgb(250, 100, 0));
                                carrd_pf.setTextColor(Color.rgb(250, 100, 0));
                                carrdI1.setVisibility(View.VISIBLE);
                            } else {
                                carrd_psi.setTextColor(Color.WHITE);
                                carrd_pf.setTextColor(Color.WHITE);
                                carrdI1.setVisibility(View.INVISIBLE);
                            }
                            if ((fg & 1) == 1) carrd_volt.setTextColor(Color.YELLOW);
                            else carrd_volt.setTextColor(Color.WHITE);

                            if (sPre.getBoolean("alarm_sound", false)) Beep();
                        } else {
                            carrd_temp.setTextColor(Color.WHITE);
                            carrd_psi.setTextColor(Color.WHITE);
                            carrd_pf.setTextColor(Color.WHITE);
                            carrd_volt.setTextColor(Color.WHITE);
                            carrdI1.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        carrd_temp.setTextColor(Color.DKGRAY);
                        carrd_psi.setTextColor(Color.DKGRAY);
                        carrd_pf.setTextColor(Color.DKGRAY);
                        carrd_volt.setTextColor(Color.DKGRAY);

                        carrd_temp.setText("---" + tfor);
                        carrd_psi.setText("---");
                        carrd_pf.setText("---" + pfor);
                        carrd_volt.setText("---v");
                        carrdI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Posted by the pairing thread when 30 seconds pass with learn still set. The slot
                // that was cleared at the click stays empty.
                case 10:    //Paired Fail
                    if(pd!=null) pd.dismiss();
                    new AlertDialog.Builder(CarActivity.this)
                            .setMessage(getResources().getString(R.string.pair_err))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    // Clearing learn here stops the receiver from treating a later address as this
                    // attempt's result.
                    sPre.edit().putBoolean("learn", false).apply();
                    break;
                // Posted by the receiver after it has already cleared learn. The latest address in
                // Mac is copied into the slot that LearnPtr names.
                case 11:    //Paired OK
                    if(pd!=null) pd.dismiss();

                    switch(LearnPtr) {
                        case 1: //Left Up
                            // Mac keeps its value after the copy, so later broadcasts carrying the
                            // same address match this slot and are skipped by the receiver's
                            // duplicate checks.
                            sPre.edit().putString("Mac1",sPre.getString("Mac","")).apply();
                            // Here the pair button hides only when the address is longer than 10
                            // characters. Readiness and message 0 use a looser test of more than
                            // 6.
                            if(sPre.getString("Mac1","").length()>10) lupair.setVisibility(View.INVISIBLE);
                            else lupair.setVisibility(View.VISIBLE);
                            break;
                        case 2: //Right Up
                            sPre.edit().putString("Mac2",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac2","").length()>10) rupair.setVisibility(View.INVISIBLE);
                            else rupair.setVisibility(View.VISIBLE);
                            break;
                        case 3: //Left Down
                            sPre.edit().putString("Mac3",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac3","").length()>10) ldpair.setVisibility(View.INVISIBLE);
                            else ldpair.setVisibility(View.VISIBLE);
                            break;
                        case 4: //Right Down
                            sPre.edit().putString("Mac4",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac4","").length()>10) rdpair.setVisibility(View.INVISIBLE);
                            else rdpair.setVisibility(View.VISIBLE);
                            break;

                    }
                    Log.e("TPMSLOG","Message 0");

                    new AlertDialog.Builder(CarActivity.this)
                            .setMessage(getResources().getString(R.string.pair_ok))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    sPre.edit().putBoolean("learn", false).apply();


                    break;
                // Resets every slot to grey placeholders with a Bar label, whatever the unit
                // setting, until messages 1–4 redraw them. It is posted from onCreate, so it is
                // queued ahead of the 1–4 messages that onResume posts, and those draw over it.
                case 0:     //Monitor Mode default
                    carTitle.setText(getResources().getString(R.string.Monitor_Title));
                    carlu_temp.setTextColor(Color.DKGRAY);
                    carlu_psi.setTextColor(Color.DKGRAY);
                    carlu_pf.setTextColor(Color.DKGRAY);
                    carlu_volt.setTextColor(Color.DKGRAY);

                    carlu_temp.setText("---");
                    carlu_psi.setText("---");
                    carlu_pf.setText("Bar");
                    carlu_volt.setText("---v");

                    carluI1.setVisibility(View.INVISIBLE);
                    // The pair button is shown only when the slot has no address longer than six
                    // characters.
                    if(sPre.getString("Mac1","").length()>6) lupair.setVisibility(View.INVISIBLE);
                    else lupair.setVisibility(View.VISIBLE);

                    carru_temp.setTextColor(Color.DKGRAY);
                    carru_psi.setTextColor(Color.DKGRAY);
                    carru_pf.setTextColor(Color.DKGRAY);
                    carru_volt.setTextColor(Color.DKGRAY);

                    carru_temp.setText("---");
                    carru_psi.setText("---");
                    carru_pf.setText("Bar");
                    carru_volt.setText("---v");

                    carruI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac2","").length()>6) rupair.setVisibility(View.INVISIBLE);
                    else rupair.setVisibility(View.VISIBLE);

                    carld_temp.setTextColor(Color.DKGRAY);
                    carld_psi.setTextColor(Color.DKGRAY);
                    carld_pf.setTextColor(Color.DKGRAY);
                    carld_volt.setTextColor(Color.DKGRAY);

                    carld_temp.setText("---");
                    carld_psi.setText("---");
                    carld_pf.setText("Bar");
                    carld_volt.setText("---v");

                    carldI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac3","").length()>6) ldpair.setVisibility(View.INVISIBLE);
                    else ldpair.setVisibility(View.VISIBLE);

                    carrd_temp.setTextColor(Color.DKGRAY);
                    carrd_psi.setTextColor(Color.DKGRAY);
                    carrd_pf.setTextColor(Color.DKGRAY);
                    carrd_volt.setTextColor(Color.DKGRAY);

                    carrd_temp.setText("---");
                    carrd_psi.setText("---");
                    carrd_pf.setText("Bar");
                    carrd_volt.setText("---v");

                    carrdI1.setVisibility(View.INVISIBLE);

                    if(sPre.getString("Mac4","").length()>6) rdpair.setVisibility(View.INVISIBLE);
                    else rdpair.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };
    /**
     * Receives local broadcasts with the action cartpms-message, but only while the activity is
     * resumed, because registration happens in onResume and removal in onPause.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is -1 when the extra is missing, and it matters only outside pairing.
            int cmd = intent.getIntExtra("cartpms-cmd",-1);
            Log.e("TPMSLOG","BroadcastReceiver:"+String.valueOf(cmd));
            // During pairing, any broadcast is taken as a chance to check the latest address in
            // Mac, whatever cmd it carries.
            if(sPre.getBoolean("learn",false)){
                String s = sPre.getString("Mac","");
                Log.e("PAIR",String.format("%s/%s/%s/%s/%s",s,sPre.getString("Mac1",""),sPre.getString("Mac2",""),
                        sPre.getString("Mac3",""),sPre.getString("Mac4","")));
                // An address already stored in any slot is ignored and learning continues, so one
                // sensor cannot fill two slots. The slot being paired was cleared at the click, so
                // its previous sensor can be paired into it again.
                if(s.compareTo(sPre.getString("Mac1",""))==0) return;
                if(s.compareTo(sPre.getString("Mac2",""))==0) return;
                if(s.compareTo(sPre.getString("Mac3",""))==0) return;
                if(s.compareTo(sPre.getString("Mac4",""))==0) return;

                // learn is cleared before message 11 is posted. This ends the polling thread at
                // its next check and stops later broadcasts from posting 11 again.
                sPre.edit().putBoolean("learn",false).apply();
                SendMessage(11);
            } else
            {
                // Outside pairing, only codes 1–4 are forwarded, each as a redraw of that slot;
                // other codes are dropped.
                if(nowMode==0){ //Monitor Mode
                    switch (cmd) {
                        case 1: case 2: case 3: case 4:
                            SendMessage(cmd);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Sets up the window and views, wires the setup, pair and clear actions, queues the reset
     * message and starts the sensor service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams param;
        // Keeps the screen on while this window is visible.
        param  = getWindow().getAttributes();
        param.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(param);

        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_car);

        sPre = PreferenceManager.getDefaultSharedPreferences(this);

        // View lookups need setContentView to have run first.
        lupair  = findViewById(R.id.lupair);
        ldpair  = findViewById(R.id.ldpair);
        rupair  = findViewById(R.id.rupair);
        rdpair  = findViewById(R.id.rdpair);

        carlu   = findViewById(R.id.carlu);
        carru   = findViewById(R.id.carru);
        carld   = findViewById(R.id.carld);
        carrd   = findViewById(R.id.carrd);

        carluI1 = findViewById(R.id.carluI1);
        carruI1 = findViewById(R.id.carruI1);
        carldI1 = findViewById(R.id.carldI1);
        carrdI1 = findViewById(R.id.carrdI1);

        carlu_psi   = findViewById(R.id.carlu_psi);
        carlu_volt  = findViewById(R.id.carlu_volt);
        carlu_pf    = findViewById(R.id.carlu_pf);
        carlu_temp  = findViewById(R.id.carlu_temp);

        carld_psi   = findViewById(R.id.carld_psi);
        carld_volt  = findViewById(R.id.carld_volt);
        carld_pf    = findViewById(R.id.carld_pf);
        carld_temp  = findViewById(R.id.carld_temp);

        carru_psi   = findViewById(R.id.carru_psi);
        carru_volt  = findViewById(R.id.carru_volt);
        carru_pf    = findViewById(R.id.carru_pf);
        carru_temp  = findViewById(R.id.carru_temp);

        carrd_psi   = findViewById(R.id.carrd_psi);
        carrd_volt  = findViewById(R.id.carrd_volt);
        carrd_pf    = findViewById(R.id.carrd_pf);
        carrd_temp  = findViewById(R.id.carrd_temp);

        carTitle    = findViewById(R.id.carTitle);
        carmessage  = findViewById(R.id.carmessage);

        carivMessage    = findViewById(R.id.carivMessage);
        carivicon1    = findViewById(R.id.carivicon1);
        carivSetup    = findViewById(R.id.carivSetup);

        // The message text and its two icons start hidden, and no code in this class shows them
        // again.
        carivMessage.setVisibility(View.INVISIBLE);
        carivicon1.setVisibility(View.INVISIBLE);
        carmessage.setVisibility(View.INVISIBLE);

        carivSetup.setClickable(true);
        // Opens SetupActivity. When the user returns, onRestart and onResume repaint the slots
        // with any changed settings.
        carivSetup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent();
                intent.setClass(CarActivity.this, SetupActivity.class);
                startActivity(intent);
            }
        });

        // Mode 0 must be set before the receiver is registered in onResume, or that receiver would
        // drop every slot update.
        nowMode = 0;
        SendMessage(0);
        startSensorService();

        lupair.setClickable(true);
        rupair.setClickable(true);
        ldpair.setClickable(true);
        rdpair.setClickable(true);

        // Pair click for slot 1. The steps run in order: show the spinner, record the slot, clear
        // its stored address, then set learn. The receiver reads learn and Mac1 to Mac4, so the
        // slot must be empty before learn becomes true.
        lupair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CarActivity.this, "", getResources().getString(R.string.pairing), true);
                LearnPtr=1;
                sPre.edit().putString("Mac1","").apply();
                sPre.edit().putBoolean("learn",true).apply();

                // apply updates the in-memory preferences at once, so this check sees the true
                // that was just written.
                if(sPre.getBoolean("learn",false)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Polls for up to 30 steps of one second each. If the receiver clears
                            // learn first, the loop ends early and no failure is posted.
                            for(int i=0; i<30;i++){
                                delay(1000);
                                if(sPre.getBoolean("learn",false)==false) break;
                                Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                            }
                            // learn still set after the loop means no new address arrived, so
                            // message 10 reports failure and clears learn.
                            if(sPre.getBoolean("learn",false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        // Same flow as slot 1, for slot 2 and Mac2.
        rupair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CarActivity.this, "", getResources().getString(R.string.pairing),true);
                LearnPtr=2;
                sPre.edit().putString("Mac2","").apply();
                sPre.edit().putBoolean("learn",true).apply();

                if(sPre.getBoolean("learn",false)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i=0; i<30;i++){
                                delay(1000);
                                if(sPre.getBoolean("learn",false)==false) break;
                                Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                            }
                            if(sPre.getBoolean("learn",false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        // Same flow as slot 1, for slot 3 and Mac3.
        ldpair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CarActivity.this, "", getResources().getString(R.string.pairing), true);
                LearnPtr=3;
                sPre.edit().putString("Mac3","").apply();
                sPre.edit().putBoolean("learn",true).apply();

                if(sPre.getBoolean("learn",false)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i=0; i<30;i++){
                                delay(1000);
                                if(sPre.getBoolean("learn",false)==false) break;
                                Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                            }
                            if(sPre.getBoolean("learn",false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        // Same flow as slot 1, for slot 4 and Mac4.
        rdpair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pd = ProgressDialog.show(CarActivity.this, "", getResources().getString(R.string.pairing),true);
                LearnPtr=4;
                sPre.edit().putString("Mac4","").apply();
                sPre.edit().putBoolean("learn",true).apply();
                if(sPre.getBoolean("learn",false)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for(int i=0; i<30;i++){
                                delay(1000);
                                if(sPre.getBoolean("learn",false)==false) break;
                                    Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));

                            }
                            if(sPre.getBoolean("learn",false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        carlu.setClickable(true);
        carru.setClickable(true);
        carld.setClickable(true);
        carrd.setClickable(true);

        // A long press on a tire asks whether to clear that slot. The Issue02 button clears Mac1,
        // shows the pair button again and redraws the slot, which then shows dashes because its
        // address is empty. Issue03 only closes the dialog.
        carlu.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v){
                new AlertDialog.Builder(CarActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sPre.edit().putString("Mac1","").apply();
                                // The address was just set to empty, so this test always shows the
                                // pair button.
                                if(sPre.getString("Mac1","").length()>10) lupair.setVisibility(View.INVISIBLE);
                                else lupair.setVisibility(View.VISIBLE);
                                SendMessage(1);
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Same as slot 1, clearing Mac2 and redrawing slot 2.
        carru.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v){
                new AlertDialog.Builder(CarActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sPre.edit().putString("Mac2","").apply();
                                if(sPre.getString("Mac2","").length()>10) rupair.setVisibility(View.INVISIBLE);
                                else rupair.setVisibility(View.VISIBLE);
                                SendMessage(2);
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                return false;
            }
        });

        // Same as slot 1, clearing Mac3 and redrawing slot 3.
        carld.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v){
                new AlertDialog.Builder(CarActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sPre.edit().putString("Mac3","").apply();
                                if(sPre.getString("Mac3","").length()>10) ldpair.setVisibility(View.INVISIBLE);
                                else ldpair.setVisibility(View.VISIBLE);
                                SendMessage(3);
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                return false;
            }
        });

        // Same as slot 1, clearing Mac4 and redrawing slot 4.
        carrd.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v){
                new AlertDialog.Builder(CarActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sPre.edit().putString("Mac4","").apply();
                                if(sPre.getString("Mac4","").length()>10) rdpair.setVisibility(View.INVISIBLE);
                                else rdpair.setVisibility(View.VISIBLE);
                                SendMessage(4);
                            }
                        })
                        .setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();

                return false;
            }
        });
    }

    /**
     * Plays a short tone on the alarm stream. If the generator cannot be created or started, the
     * exception is logged and the beep is skipped.
     */
    public void Beep() {
        try {
            // A new generator is made for each beep. The tone lasts 100 ms, and the release below
            // waits 500 ms so it does not cut the tone short.
            final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            // Released once the tone is over, so that repeated beeps do not use up audio resources.
            mHandler.postDelayed(new Runnable() { public void run() { toneGen.release(); } }, 500);
        }
        catch(Exception e) {
            Log.d("TPMSLOG", "Exception while playing sound:" + e);
        }
    }

    /**
     * Can be called from any thread, because the message is queued for the main looper that
     * mHandler is bound to.
     */
    public void SendMessage(int m){
        Message msg=new Message();
        msg.what = m;
        mHandler.sendMessage(msg);
    }

    /**
     * Sleeps the calling thread for t milliseconds. An interrupt is printed and ignored, so the
     * pairing loop keeps counting. Only the background pairing threads call it here.
     */
    public void delay(int t)
    {
        try {
            Thread.sleep(t);
        }  catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onBackPressed() {
        // In monitor mode, back sends the task behind others and then ends the whole process,
        // which also stops any pairing thread. super is not called, so in any other mode back does
        // nothing.
        if(nowMode==0){
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // When the BYE preference is set, it is reset to false before the process ends, so the
        // next launch does not end straight away.
        if(sPre.getBoolean("BYE",false)){
            Log.e("TPMSLOG","onRestart BYE");
            sPre.edit().putBoolean("BYE",false).apply();
            sPre.edit().commit();
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
        // Otherwise all four slots are redrawn from stored values. onResume, which follows
        // onRestart, then posts the same four messages again.
        SendMessage(1);
        SendMessage(2);
        SendMessage(3);
        SendMessage(4);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and released in onPause, so broadcasts reach the screen only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("cartpms-message"));
        // Redraws the slots with values stored while the screen was not listening.
        SendMessage(1);
        SendMessage(2);
        SendMessage(3);
        SendMessage(4);
    }

    @Override
    public void onPause(){
        super.onPause();
        // onResume registers the receiver again, so it is released here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Asks for location permission on Android 6.0 and later, then starts tpms_service. The
     * permission request is asynchronous, and the service is started in the same call whatever the
     * user chooses.
     */
    public void startSensorService(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If coarse location is missing, both coarse and fine are requested; otherwise only a
            // missing fine permission is requested. The rationale checks have empty bodies, so the
            // request is made either way.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION)) {
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }

        // From Android 8.0, a service started this way must be started with
        // startForegroundService, and it must then call startForeground soon after it starts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(new Intent(this, tpms_service.class));
        } else {
            startService(new Intent(this, tpms_service.class));
        }
    }
}
