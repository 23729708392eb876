/*
 * Shows live readings for three tire sensor slots (temperature, pressure and battery voltage) and
 * lets the user pair or clear each slot. Readings, alarm flags, unit choices and each slot's "Mac"
 * value are all read from the default SharedPreferences, and local "cartpms-message" broadcasts
 * only name which slot to redraw. Every screen change goes through mHandler on the main thread:
 * code 0 resets all slots, 1 to 3 redraw one slot, 10 reports a failed pairing and 11 a successful
 * one. Pairing sets the shared "learn" flag; a worker thread times it out after 30 seconds, while
 * the receiver ends it early when a new "Mac" value appears. The activity also requests location
 * permission and starts tpms_service.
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

public class TriBActivity extends Activity {

    ImageView tribivSetup;
    /**
     * Views with the tribmu_ prefix belong to slot 1, tribld_ to slot 2 and tribrd_ to slot 3. In
     * each group _psi holds the pressure number, _pf its unit label, _temp the temperature with
     * its unit and _volt the voltage. They are assigned in onCreate and changed only on the main
     * thread by mHandler.
     */
    TextView    tribmu_psi       , tribmu_volt       , tribmu_pf       , tribmu_temp,
            tribld_psi       , tribld_volt       , tribld_pf       , tribld_temp,
            tribrd_psi       , tribrd_volt       , tribrd_pf       , tribrd_temp,
            tribmessage       ,
            tribTitle;

    /**
     * Slot images; a long press on one offers to clear that slot. The matching I1 image is shown
     * only while that slot's pressure alarm bits are set.
     */
    ImageView tribmu;
    ImageView tribmuI1;

    ImageView tribld;
    ImageView tribldI1;

    ImageView tribrd;
    ImageView tribrdI1;

    /**
     * Pair icons: shown while a slot has no stored value long enough to count as paired, and a tap
     * on one starts pairing for that slot.
     */
    ImageView tribmupair;
    ImageView tribldpair;
    ImageView tribrdpair;
    ImageView tribivMessage;
    ImageView tribivicon1;

    /**
     * Set to 0 in onCreate; the receiver forwards refreshes, and the back key exits, only while it
     * is 0.
     */
    int nowMode ;

    /**
     * Default SharedPreferences, read by every handler path; during pairing its "learn" flag is
     * also how the worker thread and the receiver tell each other that pairing has ended.
     */
    SharedPreferences sPre  ;

    /**
     * Request code passed with the location permission requests in startSensorService.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    /**
     * Progress dialog shown while pairing; null until the first pair tap, then dismissed by
     * message 10 or 11.
     */
    ProgressDialog  pd = null;
    /**
     * Slot (1 to 3) that message 11 writes the learned value into. It is 0 until a pair icon is
     * tapped; with 0 message 11 stores nothing but still shows the success dialog.
     */
    int LearnPtr = 0;


    /**
     * Made with the no-argument constructor while the activity is built on the main thread, so it
     * is bound to the main looper. That lets the pairing worker thread and the broadcast receiver
     * hand UI work over through SendMessage, since views may only be touched on the main thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Draws all three slots as disconnected: dark grey, dashes and a plain "Bar"
                // label. A slot's pair icon is hidden when its stored Mac string is longer than 6
                // characters, so only unpaired slots offer pairing.
                case 0 :{
                    tribTitle.setText(getResources().getString(R.string.Monitor_Title));
                    tribmu_temp.setTextColor(Color.DKGRAY);
                    tribmu_psi.setTextColor(Color.DKGRAY);
                    tribmu_pf.setTextColor(Color.DKGRAY);
                    tribmu_volt.setTextColor(Color.DKGRAY);
                    tribmu_temp.setText("---");
                    tribmu_psi.setText("---");
                    tribmu_pf.setText("Bar");
                    tribmu_volt.setText("---v");
                    tribmuI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac1","").length()>6)
                        tribmupair.setVisibility(View.INVISIBLE);
                    else
                        tribmupair.setVisibility(View.VISIBLE);
                    tribld_temp.setTextColor(Color.DKGRAY);
                    tribld_psi.setTextColor(Color.DKGRAY);
                    tribld_pf.setTextColor(Color.DKGRAY);
                    tribld_volt.setTextColor(Color.DKGRAY);
                    tribld_temp.setText("---");
                    tribld_psi.setText("---");
                    tribld_pf.setText("Bar");
                    tribld_volt.setText("---v");
                    tribldI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac2","").length()>6)
                        tribldpair.setVisibility(View.INVISIBLE);
                    else
                        tribldpair.setVisibility(View.VISIBLE);
                    tribrd_temp.setTextColor(Color.DKGRAY);
                    tribrd_psi.setTextColor(Color.DKGRAY);
                    tribrd_pf.setTextColor(Color.DKGRAY);
                    tribrd_volt.setTextColor(Color.DKGRAY);
                    tribrd_temp.setText("---");
                    tribrd_psi.setText("---");
                    tribrd_pf.setText("Bar");
                    tribrd_volt.setText("---v");
                    tribrdI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac3","").length()>6)
                        tribrdpair.setVisibility(View.INVISIBLE);
                    else
                        tribrdpair.setVisibility(View.VISIBLE);
                    break;
                }
                // 刷新第 1 个轮胎的显示
                case 1:{
                    // Only the exact strings "°C" and "°F" select a mode; any other stored text
                    // leaves tf at 0, so the Celsius number is shown with that text as its suffix.
                    String tfor = sPre.getString("tempformat","°C");
                    int tf=0;
                    if(tfor.compareTo("°C")==0)
                        tf=0;
                    else if(tfor.compareTo("°F")==0)
                        tf=1;

                    // Same mapping for pressure: "Bar" is 0, "Psi" 1, "Kpa" 2. Any other text
                    // falls back to the bar formula while the label shows the stored text.
                    String pfor = sPre.getString("psiformat","Bar");
                    int pf = 0;
                    if(pfor.compareTo("Bar")==0)
                        pf=0;
                    else if(pfor.compareTo("Psi")==0)
                        pf=1;
                    else if(pfor.compareTo("Kpa")==0)
                        pf=2;

                    // Missing keys read as 0, so a slot that never reported shows as disconnected
                    // because Volt 0 fails the test below.
                    int Volt  = sPre.getInt("Volt1",0);
                    int Temp  = sPre.getInt("Temp1",0);
                    int Psi  = sPre.getInt("Psi1",0);

                    tribmu_pf.setText(pfor);
                    // The slot counts as live only when Volt is above 10, which is above 1.0 V
                    // after the divide by ten, and Mac1 is longer than 6 characters. The boolean &
                    // evaluates both sides; both are plain reads, so the result matches &&.
                    if( (Volt>10) & ( sPre.getString("Mac1","").length()>6)){
                        float ft = Temp;
                        float fp = Psi;
                        // Pressure is stored in tenths: a raw 400 becomes 40.0.
                        fp=fp/10f;
                        switch (tf)
                        {
                            case 0:
                                // Temp is taken as whole Celsius degrees; in °F mode 25 becomes
                                // 25*9/5+32 = 77.0, computed in float because ft is a float.
                                tribmu_temp.setText(String.format("%2.1f",ft)+tfor);
                                break;
                            case 1:
                                tribmu_temp.setText(String.format("%2.1f",(ft*9/5)+32)+tfor);
                                break;
                        }
                        switch (pf)
                        {
                            case 0:
                                // 14.6 is subtracted before converting with the psi-to-bar factor.
                                // Example with raw 400: bar gives (40.0-14.6)*0.06895 ≈ 1.751,
                                // shown "1.8"; psi gives "25.4"; kPa gives 25.4*6.895 ≈ 175.1.
                                tribmu_psi.setText(String.format("%2.1f",(fp-14.6)*0.06895));
                                break;
                            case 1:
                                tribmu_psi.setText(String.format("%2.1f",(fp-14.6)));
                                break;
                            case 2:
                                tribmu_psi.setText(String.format("%2.1f",(fp-14.6)*6.895));
                                break;
                        }

                        // Voltage is also in tenths: a raw 30 shows as "3.0v".
                        float fv= Volt;
                        fv=fv/10f;
                        tribmu_volt.setText(String.format("%2.1f",fv)+"v");
                        // With Alarm1 set, the colours follow the bits of AlarmFg1: bit 2 turns
                        // the temperature amber, bit 4 or 8 turns pressure and unit orange and
                        // shows the warning image, and bit 1 turns the voltage yellow. Each clear
                        // bit sets its field back to white, so an alarm that has ended recolours
                        // on the next refresh. Example: fg 5 gives yellow voltage, orange pressure
                        // and white temperature.
                        if(sPre.getBoolean("Alarm1",false)){
                            int fg = sPre.getInt("AlarmFg1",0);
                            if((fg & 2)==2)
                                tribmu_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                tribmu_temp.setTextColor(Color.WHITE);
                            if( ((fg & 4)==4) |((fg & 8)==8)) {
                                tribmu_psi.setTextColor(Color.rgb(250,100, 0));
                                tribmu_pf.setTextColor(Color.rgb(250,100, 0));
                                tribmuI1.setVisibility(View.VISIBLE);
                            }
                            else {
                                tribmu_psi.setTextColor(Color.WHITE);
                                tribmu_pf.setTextColor(Color.WHITE);
                                tribmuI1.setVisibility(View.INVISIBLE);
                            }
                            if((fg & 1)==1)
                                tribmu_volt.setTextColor(Color.YELLOW);
                            else
                                tribmu_volt.setTextColor(Color.WHITE);
                            // The tone plays on every refresh of an alarmed slot while alarm_sound
                            // is on, so each new broadcast for that slot beeps again.
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();
                        }
                        else{
                            tribmu_temp.setTextColor(Color.WHITE);
                            tribmu_psi.setTextColor(Color.WHITE);
                            tribmu_pf.setTextColor(Color.WHITE);
                            tribmu_volt.setTextColor(Color.WHITE);
                            tribmuI1.setVisibility(View.INVISIBLE);
                        }
                    }
                    else{
                        // Not live: grey dashes. Unlike case 0, the unit label here becomes "---"
                        // followed by the unit text.
                        tribmu_temp.setTextColor(Color.DKGRAY);
                        tribmu_psi.setTextColor(Color.DKGRAY);
                        tribmu_pf.setTextColor(Color.DKGRAY);
                        tribmu_volt.setTextColor(Color.DKGRAY);
                        tribmu_temp.setText("---"+tfor);
                        tribmu_psi.setText("---");
                        tribmu_pf.setText("---"+pfor);
                        tribmu_volt.setText("---v");
                        tribmuI1.setVisibility(View.INVISIBLE);
                    }
                    break; }
                // Codes with no matching case end here; Java picks cases by value, so a default
                // placed between cases changes nothing for cases 2 and 3 below.
                default:
                    break;
                // 刷新第 2 个轮胎的显示
                case 2:{
                    // Same steps as case 1 but with the keys ending in 2 ("Volt2", "Temp2",
                    // "Psi2", "Mac2", "Alarm2", "AlarmFg2") and the tribld views; a change to one
                    // of the three slot cases has to be made in all of them.
                    String tfor = sPre.getString("tempformat","°C");
                    int tf=0;
                    if(tfor.compareTo("°C")==0)
                        tf=0;
                    else if(tfor.compareTo("°F")==0)
                        tf=1;

                    String pfor = sPre.getString("psiformat","Bar");
                    int pf = 0;
                    if(pfor.compareTo("Bar")==0)
                        pf=0;
                    else if(pfor.compareTo("Psi")==0)
                        pf=1;
                    else if(pfor.compareTo("Kpa")==0)
                        pf=2;

                    int Volt  = sPre.getInt("Volt2",0);
                    int Temp  = sPre.getInt("Temp2",0);
                    int Psi  = sPre.getInt("Psi2",0);

                    tribld_pf.setText(pfor);
                    if( (Volt>10) & ( sPre.getString("Mac2","").length()>6)){
                        float ft = Temp;
                        float fp = Psi;
                        fp=fp/10f;
                        switch (tf)
                        {
                            case 0:
                                tribld_temp.setText(String.format("%2.1f",ft)+tfor);
                                break;
                            case 1:
                                tribld_temp.setText(String.format("%2.1f",(ft*9/5)+32)+tfor);
                                break;
                        }
                        switch (pf)
                        {
                            case 0:
                                tribld_psi.setText(String.format("%2.1f",(fp-14.6)*0.06895));
                                break;
                            case 1:
                                tribld_psi.setText(String.format("%2.1f",(fp-14.6)));
                                break;
                            case 2:
                                tribld_psi.setText(String.format("%2.1f",(fp-14.6)*6.895));
                                break;
                        }

                        float fv= Volt;
                        fv=fv/10f;
                        tribld_volt.setText(String.format("%2.1f",fv)+"v");
                        if(sPre.getBoolean("Alarm2",false)){
                            int fg = sPre.getInt("AlarmFg2",0);
                            if((fg & 2)==2)
                                tribld_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                tribld_temp.setTextColor(Color.WHITE);
                            if( ((fg & 4)==4) |((fg & 8)==8)) {
                                tribld_psi.setTextColor(Color.rgb(250,100, 0));
                                tribld_pf.setTextColor(Color.rgb(250,100, 0));
                                tribldI1.setVisibility(View.VISIBLE);
                            }
                            else {
                                tribld_psi.setTextColor(Color.WHITE);
                                tribld_pf.setTextColor(Color.WHITE);
                                tribldI1.setVisibility(View.INVISIBLE);
                            }
                            if((fg & 1)==1)
                                tribld_volt.setTextColor(Color.YELLOW);
                            else
                                tribld_volt.setTextColor(Color.WHITE);
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();
                        }
                        else{
                            tribld_temp.setTextColor(Color.WHITE);
                            tribld_psi.setTextColor(Color.WHITE);
                            tribld_pf.setTextColor(Color.WHITE);
                            tribld_volt.setTextColor(Color.WHITE);
                            tribldI1.setVisibility(View.INVISIBLE);
                        }

                    }
                    else{
                        tribld_temp.setTextColor(Color.DKGRAY);
                        tribld_psi.setTextColor(Color.DKGRAY);
                        tribld_pf.setTextColor(Color.DKGRAY);
                        tribld_volt.setTextColor(Color.DKGRAY);
                        tribld_temp.setText("---"+tfor);
                        tribld_psi.setText("---");
                        tribld_pf.setText("---"+pfor);
                        tribld_volt.setText("---v");
                        tribldI1.setVisibility(View.INVISIBLE);
                    }
                    break; }
                // 刷新第 3 个轮胎的显示
                case 3:{
                    // Same steps as case 1 with the keys ending in 3 and the tribrd views.
                    String tfor = sPre.getString("tempformat","°C");
                    int tf=0;
                    if(tfor.compareTo("°C")==0)
                        tf=0;
                    else if(tfor.compareTo("°F")==0)
                        tf=1;

                    String pfor = sPre.getString("psiformat","Bar");
                    int pf = 0;
                    if(pfor.compareTo("Bar")==0)
                        pf=0;
                    else if(pfor.compareTo("Psi")==0)
                        pf=1;
                    else if(pfor.compareTo("Kpa")==0)
                        pf=2;

                    int Volt  = sPre.getInt("Volt3",0);
                    int Temp  = sPre.getInt("Temp3",0);
                    int Psi  = sPre.getInt("Psi3",0);

                    tribrd_pf.setText(pfor);
                    if( (Volt>10) & ( sPre.getString("Mac3","").length()>6)){
                        float ft = Temp;
                        float fp = Psi;
                        fp=fp/10f;
                        switch (tf)
                        {
                            case 0:
                                tribrd_temp.setText(String.format("%2.1f",ft)+tfor);
                                break;
                            case 1:
                                tribrd_temp.setText(String.format("%2.1f",(ft*9/5)+32)+tfor);
                                break;
                        }
                        switch (pf)
                        {
                            case 0:
                                tribrd_psi.setText(String.format("%2.1f",(fp-14.6)*0.06895));
                                break;
                            case 1:
                                tribrd_psi.setText(String.format("%2.1f",(fp-14.6)));
                                break;
                            case 2:
                                tribrd_psi.setText(String.format("%2.1f",(fp-14.6)*6.895));
                                break;
                        }

                        float fv= Volt;
                        fv=fv/10f;
                        tribrd_volt.setText(String.format("%2.1f",fv)+"v");
                        if(sPre.getBoolean("Alarm3",false)){
                            int fg = sPre.getInt("AlarmFg3",0);
                            if((fg & 2)==2)
                                tribrd_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                tribrd_temp.setTextColor(Color.WHITE);
                            if( ((fg & 4)==4) |((fg & 8)==8)) {
                                tribrd_psi.setTextColor(Color.rgb(250,100, 0));
                                tribrd_pf.setTextColor(Color.rgb(250,100, 0));
                                tribrdI1.setVisibility(View.VISIBLE);
                            }
                            else {
                                tribrd_psi.setTextColor(Color.WHITE);
                                tribrd_pf.setTextColor(Color.WHITE);
                                tribrdI1.setVisibility(View.INVISIBLE);
                            }
                            if((fg & 1)==1)
                                tribrd_volt.setTextColor(Color.YELLOW);
                            else
                                tribrd_volt.setTextColor(Color.WHITE);
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();
                        }
                        else{
                            tribrd_temp.setTextColor(Color.WHITE);
                            tribrd_psi.setTextColor(Color.WHITE);
                            tribrd_pf.setTextColor(Color.WHITE);
                            tribrd_volt.setTextColor(Color.WHITE);
                            tribrdI1.setVisibility(View.INVISIBLE);
                        }

                    }
                    else{
                        tribrd_temp.setTextColor(Color.DKGRAY);
                        tribrd_psi.setTextColor(Color.DKGRAY);
                        tribrd_pf.setTextColor(Color.DKGRAY);
                        tribrd_volt.setTextColor(Color.DKGRAY);
                        tribrd_temp.setText("---"+tfor);
                        tribrd_psi.setText("---");
                        tribrd_pf.setText("---"+pfor);
                        tribrd_volt.setText("---v");
                        tribrdI1.setVisibility(View.INVISIBLE);
                    }
                    break; }
                // Posted by a pairing worker when "learn" is still set after its 30 polls. The
                // slot's Mac stays empty, as it was cleared at tap time, so its pair icon stays
                // visible.
                case 10:{
                    if (pd!=null)
                        pd.dismiss();
                    new AlertDialog.Builder(TriBActivity.this)
                            .setMessage(getResources().getString(R.string.pair_err))
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                            .show();
                    sPre.edit().putBoolean("learn",false).apply();
                    break;
                }
                // Posted by the receiver once it has cleared "learn" and seen a "Mac" value that
                // matches no slot.
                case 11:{
                    if (pd!=null)
                        pd.dismiss();
                    switch(LearnPtr){
                        case 1:
                            // Copies the current "Mac" into the chosen slot. Here the pair icon is
                            // hidden only when the stored string is longer than 10 characters,
                            // while case 0 uses 6.
                            sPre.edit().putString("Mac1",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac1","").length()>10)
                                tribmupair.setVisibility(View.INVISIBLE);
                            else
                                tribmupair.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            sPre.edit().putString("Mac2",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac2","").length()>10)
                                tribldpair.setVisibility(View.INVISIBLE);
                            else
                                tribldpair.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            sPre.edit().putString("Mac3",sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac3","").length()>10)
                                tribrdpair.setVisibility(View.INVISIBLE);
                            else
                                tribrdpair.setVisibility(View.VISIBLE);
                            break;
                    }
                    // The success dialog is shown whatever LearnPtr is.
                    Log.e("DANA", "Message 0");
                    new AlertDialog.Builder(TriBActivity.this)
                            .setMessage(getResources().getString(R.string.pair_ok))
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    })
                            .show();
                    sPre.edit().putBoolean("learn",false).apply();
                    break;
                }
            }
        }
    };

    /**
     * Messages sent here are only queued, and the handler runs them after onCreate returns, so
     * every view found below is assigned by the time they are drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        WindowManager.LayoutParams params=getWindow().getAttributes();
        params.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(params);

        // requestWindowFeature must come before setContentView; the platform throws if the content
        // is already set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tri_bactivity);

        // Must be set before any queued message or broadcast is handled, since every handler path
        // reads sPre.
        sPre = PreferenceManager.getDefaultSharedPreferences(this);

        tribmupair = findViewById(R.id.tribmupair);
        tribldpair = findViewById(R.id.tribldpair);
        tribrdpair = findViewById(R.id.tribrdpair);

        tribmu = findViewById(R.id.tribmu);
        tribld = findViewById(R.id.tribld);
        tribrd = findViewById(R.id.tribrd);

        tribmuI1 = findViewById(R.id.tribmuI1);
        tribldI1 = findViewById(R.id.tribldI1);
        tribrdI1 = findViewById(R.id.tribrdI1);

        tribmu_psi       = findViewById(R.id.tribmu_psi);
        tribmu_volt       = findViewById(R.id.tribmu_volt);
        tribmu_pf       = findViewById(R.id.tribmu_pf);
        tribmu_temp       = findViewById(R.id.tribmu_temp);

        tribld_psi       = findViewById(R.id.tribld_psi);
        tribld_volt       = findViewById(R.id.tribld_volt);
        tribld_pf       = findViewById(R.id.tribld_pf);
        tribld_temp       = findViewById(R.id.tribld_temp);

        tribrd_psi       = findViewById(R.id.tribrd_psi);
        tribrd_volt       = findViewById(R.id.tribrd_volt);
        tribrd_pf       = findViewById(R.id.tribrd_pf);
        tribrd_temp       = findViewById(R.id.tribrd_temp);

        tribTitle = findViewById(R.id.tribTitle);
        tribmessage       = findViewById(R.id.tribmessage);
        tribivMessage    = findViewById(R.id.tribivMessage);
        tribivicon1      = findViewById(R.id.tribivicon1);
        tribivSetup      = findViewById(R.id.tribivSetup);

        // The message views start hidden.
        tribivMessage.setVisibility(View.INVISIBLE);
        tribivicon1.setVisibility(View.INVISIBLE);
        tribmessage.setVisibility(View.INVISIBLE);

        // Opens SetupActivity; on return onRestart and onResume redraw the slots, so unit changes
        // made there show at once.
        tribivSetup.setClickable(true);
        tribivSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TriBActivity.this, SetupActivity.class);
                startActivity(intent);
            }
        });

        // Message 0 is queued before the 1 to 3 sent by onResume, and the handler runs messages in
        // order, so the reset draws first and the stored readings overwrite it.
        nowMode = 0;
        SendMessage(0);

        // The service is started on every onCreate, whatever the permission answer turns out to
        // be.
        startSensorService();

        tribmupair.setClickable(true);
        tribldpair.setClickable(true);
        tribrdpair.setClickable(true);

        // Starts pairing for slot 1; the listeners for slots 2 and 3 below differ only in LearnPtr
        // and the Mac key.
        tribmupair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This overload shows a dialog that cannot be cancelled, so it stays until message
                // 10 or 11 dismisses it.
                pd = ProgressDialog.show(TriBActivity.this, "", getResources().getString(R.string.pairing), true);
                LearnPtr = 1;
                // Clearing Mac1 first means that, because the receiver ignores any "Mac" equal to
                // a stored slot, the sensor that was in this slot can be learned again; a redraw
                // now also shows the slot as disconnected.
                sPre.edit().putString("Mac1", "").apply();
                // apply updates the in-memory preferences at once, so the worker thread and the
                // receiver see "learn" as true without waiting for the disk write.
                sPre.edit().putBoolean("learn", true).apply();
                if (sPre.getBoolean("learn", false)) {
                    // Wait up to 30 s on a worker thread, then report pairing failure
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i=0;
                            // Polls once a second for up to 30 seconds and stops early when the
                            // receiver clears "learn". Example: a new value arrives after 12
                            // seconds, the loop breaks, the check below finds "learn" false and
                            // message 10 is never sent.
                            for(i=0;i<30;i++) {
                                delay(1000);
                                if (!sPre.getBoolean("learn", false)) break;
                                Log.e("DANA", "Learn Time:"+String.valueOf(i));
                            }
                            if(sPre.getBoolean("learn", false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        // Pairing for slot 2: clears Mac2 and sets LearnPtr to 2, with the same 30-second worker.
        tribldpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd = ProgressDialog.show(TriBActivity.this, "", getResources().getString(R.string.pairing), true);
                LearnPtr = 2;
                sPre.edit().putString("Mac2", "").apply();
                sPre.edit().putBoolean("learn", true).apply();
                if (sPre.getBoolean("learn", false)) {
                    // Wait up to 30 s on a worker thread, then report pairing failure
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i=0;
                            for(i=0;i<30;i++) {
                                delay(1000);
                                if (!sPre.getBoolean("learn", false)) break;
                                Log.e("DANA", "Learn Time:"+String.valueOf(i));
                            }
                            if(sPre.getBoolean("learn", false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        // Pairing for slot 3: clears Mac3 and sets LearnPtr to 3, with the same 30-second worker.
        tribrdpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pd = ProgressDialog.show(TriBActivity.this, "", getResources().getString(R.string.pairing), true);
                LearnPtr = 3;
                sPre.edit().putString("Mac3", "").apply();
                sPre.edit().putBoolean("learn", true).apply();
                if (sPre.getBoolean("learn", false)) {
                    // Wait up to 30 s on a worker thread, then report pairing failure
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i=0;
                            for(i=0;i<30;i++) {
                                delay(1000);
                                if (!sPre.getBoolean("learn", false)) break;
                                Log.e("DANA", "Learn Time:"+String.valueOf(i));
                            }
                            if(sPre.getBoolean("learn", false)) {
                                SendMessage(10);
                            }
                        }
                    }).start();
                }
            }
        });

        tribmu.setClickable(true);
        tribld.setClickable(true);
        tribrd.setClickable(true);

        // Long press on the slot 1 image asks for confirmation. The Issue02 button clears Mac1,
        // shows the pair icon (an empty string is not longer than 10) and redraws the slot as
        // disconnected; the Issue03 button only closes the dialog.
        tribmu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(TriBActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        sPre.edit().putString("Mac1", "").apply();
                                        if(sPre.getString("Mac1","").length()>10)
                                            tribmupair.setVisibility(View.INVISIBLE);
                                        else
                                            tribmupair.setVisibility(View.VISIBLE);

                                        SendMessage(1);
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.Issue03),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // Same clear dialog for slot 2, working on Mac2 and message 2.
        tribld.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(TriBActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        sPre.edit().putString("Mac2", "").apply();
                                        if(sPre.getString("Mac2","").length()>10)
                                            tribldpair.setVisibility(View.INVISIBLE);
                                        else
                                            tribldpair.setVisibility(View.VISIBLE);
                                        SendMessage(2);
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.Issue03),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .show();
                return false;
            }
        });

        // Same clear dialog for slot 3, working on Mac3 and message 3.
        tribrd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(TriBActivity.this)
                        .setMessage(getResources().getString(R.string.Clear_Tire))
                        .setNegativeButton(getResources().getString(R.string.Issue02),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        sPre.edit().putString("Mac3", "").apply();
                                        if(sPre.getString("Mac3","").length()>10)
                                            tribrdpair.setVisibility(View.INVISIBLE);
                                        else
                                            tribrdpair.setVisibility(View.VISIBLE);
                                        SendMessage(3);
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.Issue03),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                        .show();
                return false;
            }
        });

    }

    /**
     * Builds a new ToneGenerator on the alarm stream at full volume for every beep.
     */
    public void Beep(){
        try {
            final ToneGenerator tone= new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            // The tone lasts 100 ms; the release is posted 500 ms later through mHandler, so it
            // runs on the main thread after the tone has ended.
            tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            // Released once the tone is over, so that repeated beeps do not use up audio resources.
            mHandler.postDelayed(new Runnable() { public void run() { tone.release(); } }, 500);
        } catch (Exception e) {
            // The ToneGenerator constructor throws a RuntimeException when it cannot get audio, so
            // this catch lets the caller's redraw finish.
            Log.d("DANA","Exception while playing sound:"+e);
        }
    }

    /**
     * Can be called from any thread; messages run one at a time on the main thread in the order
     * they were sent.
     */
    public void SendMessage(int cmd) {
        Message msg = new Message();
        msg.what =cmd;
        mHandler.sendMessage(msg);
    }

    /**
     * Sleeps the calling thread. An interrupt is printed and the method returns early, so the
     * pairing poll goes on after a shorter wait.
     */
    public void delay(int t) {
        try {
            Thread.sleep(t);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * super is not called, so back does nothing unless nowMode is 0; with 0 the task is moved back
     * and this process is killed instead of the activity just finishing.
     */
    @Override
    public void onBackPressed() {
        if (nowMode== 0)
        {
            moveTaskToBack(true);     //应用退到后台
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * On return from another screen: the "BYE" flag makes the app exit, otherwise the slots are
     * redrawn.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if(sPre.getBoolean("BYE",false)) {
            Log.e("DANA","onRestart BYE");
            // The flag is cleared before the process is killed, so the next launch does not exit
            // straight away.
            sPre.edit().putBoolean("BYE", false).apply();
            sPre.edit().commit();
            moveTaskToBack(true);     //应用退到后台
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);

        }
        else {
            // Redraws from stored values, since readings may have changed while another screen was
            // in front.
            SendMessage(1);
            SendMessage(2);
            SendMessage(3);
            SendMessage(4);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are missed; the redraw of all three slots below covers that from the stored
        // values.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("cartpms-message"));
        SendMessage(1);
        SendMessage(2);
        SendMessage(3);

    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the receiver again, so it is released here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Works in two modes. While "learn" is set it ignores the command and checks the "Mac" value;
     * otherwise it turns the command into a redraw of one slot.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing cmd is -1, which matches no case below and is dropped.
            int cmd = intent.getIntExtra("cartpms-cmd",-1);
            Log.e("DANA", "BroadcastReceiver:"+String.valueOf(cmd));
            if(sPre.getBoolean("learn",false)) {
                String s = sPre.getString("Mac","");
                Log.e("PAIR",String.format("%s/%s/%s/%s/%s",s,sPre.getString("Mac1",""),sPre.getString("Mac2",""),sPre.getString("Mac3",""),sPre.getString("Mac4","")));
                // A "Mac" equal to any of Mac1 to Mac4 is ignored, so one sensor cannot fill two
                // slots. An empty "Mac" also returns here, since it equals the slot cleared at tap
                // time.
                if(s.compareTo(sPre.getString("Mac1",""))==0) return;
                if(s.compareTo(sPre.getString("Mac2",""))==0) return;
                if(s.compareTo(sPre.getString("Mac3",""))==0) return;
                if(s.compareTo(sPre.getString("Mac4",""))==0) return;
                // "learn" is cleared before message 11 is posted, so more broadcasts during the
                // same pairing are not counted and the worker's loop stops early.
                sPre.edit().putBoolean("learn",false).apply();
                SendMessage(11);
            }
            else {
                // Only commands 1 to 4 are forwarded; any other value is ignored.
                if (nowMode == 0)
                    switch (cmd) {
                        case 1:
                            SendMessage(1);
                            break;
                        case 2:
                            SendMessage(2);
                            break;
                        case 3:
                            SendMessage(3);
                            break;
                        case 4:
                            SendMessage(4);
                            break;
                    }
            }
        }
    };

    /**
     * Asks for location permission if needed, then starts tpms_service without waiting for the
     * answer.
     */
    public void startSensorService() {
        // Runtime permission requests exist only from API 23 (M); older versions grant permissions
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If coarse location is missing, both coarse and fine are requested; if only fine is
            // missing, just fine is requested. The request runs asynchronously, and the code below
            // runs at once.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }

        // API 26 及以上以前台服务方式启动 tpms_service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, tpms_service.class));
        else
            startService(new Intent(this, tpms_service.class));
    }

}
