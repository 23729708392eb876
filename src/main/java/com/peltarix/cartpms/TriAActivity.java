/*
 * Shows live readings for three tire-pressure sensor slots and pairs a sensor to each slot. A
 * background service is started here, and broadcasts on the local "cartpms-message" action make
 * this activity redraw a slot. Readings, units, alarm flags and paired addresses are all read from
 * default SharedPreferences, so the broadcast carries only a slot number. Every screen change goes
 * through mHandler on the UI thread: listeners, the receiver and the pairing timer threads queue
 * message codes with SendMessage. Pairing sets the "learn" flag, waits up to 30 seconds, and is
 * finished by the receiver (code 11) or by the timer (code 10).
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
 * Full-screen monitor activity; the three slots use the prefixes lu, ru and md, with matching
 * preference keys numbered 1, 2 and 3.
 */
public class TriAActivity extends Activity {

    /**
     * Default shared preferences, the only channel between this activity and the rest of the app;
     * the handler, the listeners and the receiver all read and write it.
     */
    SharedPreferences sPre;
    TextView triamessage;
    TextView triaTitle;
    ImageView triaivMessage;
    ImageView triaivicon1;
    ImageView triaivSetup;
    ImageView trialu;
    ImageView triaru;
    ImageView triamd;
    ImageView trialuI1;
    ImageView triaruI1;
    ImageView triamdI1;
    TextView trialu_temp;
    TextView trialu_volt;
    TextView trialu_psi;
    TextView trialu_pf;
    TextView triaru_temp;
    TextView triaru_volt;
    TextView triaru_psi;
    TextView triaru_pf;
    TextView triamd_temp;
    TextView triamd_volt;
    TextView triamd_psi;
    TextView triamd_pf;
    ImageView trialupair;
    ImageView triarupair;
    ImageView triamdpair;
    /**
     * Progress dialog shown while pairing; it stays null until the first pair tap, which is why
     * codes 10 and 11 check it before dismissing.
     */
    ProgressDialog pd = null;
    /**
     * Mode gate read by onBackPressed and by the receiver; onCreate sets it to 0, and in this file
     * 0 is the only value it is given.
     */
    int nowMode;
    /**
     * Slot being paired (1 to 3), set by the pair icon that was tapped; while it is still 0, code
     * 11 stores no address.
     */
    int LearnPtr=0;
    /**
     * Request code passed with both permission requests; nothing in this class reads it back.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    // what: 0 resets all tires, 1-3 refresh one tire, 10 pairing timed out, 11 pairing done
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread because the handler is created when the activity is built,
            // so background threads can only update views by going through SendMessage.
            switch (msg.what) {
                case 0:
                    // Code 0 greys out all three slots and puts placeholders in them; it always
                    // writes "Bar" as the unit label, and the later refreshes for codes 1 to 3 set
                    // the label to the stored format.
                    triaTitle.setText(getResources().getString(R.string.Monitor_Title));
                    trialu_temp.setTextColor(Color.DKGRAY);
                    trialu_psi.setTextColor(Color.DKGRAY);
                    trialu_pf.setTextColor(Color.DKGRAY);
                    trialu_volt.setTextColor(Color.DKGRAY);
                    trialu_temp.setText("---");
                    trialu_psi.setText("---");
                    trialu_pf.setText("Bar");
                    trialu_volt.setText("---v");
                    trialuI1.setVisibility(View.INVISIBLE);
                    // A stored address longer than 6 characters counts as paired, so the pair icon
                    // is hidden; an empty or short value shows the icon so the slot can be paired.
                    if(sPre.getString("Mac1","").length()>6)
                        trialupair.setVisibility(View.INVISIBLE);
                    else
                        trialupair.setVisibility(View.VISIBLE);
                    triaru_temp.setTextColor(Color.DKGRAY);
                    triaru_psi.setTextColor(Color.DKGRAY);
                    triaru_pf.setTextColor(Color.DKGRAY);
                    triaru_volt.setTextColor(Color.DKGRAY);
                    triaru_temp.setText("---");
                    triaru_psi.setText("---");
                    triaru_pf.setText("Bar");
                    triaru_volt.setText("---v");
                    triaruI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac2","").length()>6)
                        triarupair.setVisibility(View.INVISIBLE);
                    else
                        triarupair.setVisibility(View.VISIBLE);
                    triamd_temp.setTextColor(Color.DKGRAY);
                    triamd_psi.setTextColor(Color.DKGRAY);
                    triamd_pf.setTextColor(Color.DKGRAY);
                    triamd_volt.setTextColor(Color.DKGRAY);
                    triamd_temp.setText("---");
                    triamd_psi.setText("---");
                    triamd_pf.setText("Bar");
                    triamd_volt.setText("---v");
                    triamdI1.setVisibility(View.INVISIBLE);
                    if(sPre.getString("Mac3","").length()>6)
                        triamdpair.setVisibility(View.INVISIBLE);
                    else
                        triamdpair.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // The default is the escaped degree sign plus C, which is the same string as
                    // the "°C" literal tested below, so a missing setting selects Celsius.
                    String tempfmt_str=sPre.getString("tempformat","\u00B0C");
                    String psifmt_str=sPre.getString("psiformat","Bar");
                    int tempfmt_fg=0;
                    int psifmt_fg=0;
                    // Any stored string that matches none of these literals leaves both flags at
                    // 0, so the value is shown in Celsius and Bar while the unrecognised string is
                    // still printed as the unit suffix.
                    if(tempfmt_str.compareTo("°C")==0) tempfmt_fg=0;
                    if(tempfmt_str.compareTo("°F")==0) tempfmt_fg=1;
                    if(psifmt_str.compareTo("Bar")==0) psifmt_fg=0;
                    if(psifmt_str.compareTo("Psi")==0) psifmt_fg=1;
                    if(psifmt_str.compareTo("Kpa")==0) psifmt_fg=2;
                    // Raw integers stored per slot, missing keys read as 0; voltage and pressure
                    // are in tenths, temperature in whole degrees.
                    int Volt=sPre.getInt("Volt1",0);
                    int Temp=sPre.getInt("Temp1",0);
                    int Psi=sPre.getInt("Psi1",0);
                    float temp,psi,volt;
                    trialu_pf.setText(psifmt_str);
                    // A slot shows values only if its voltage is above 10 (above 1.0 v) and it has
                    // a stored address; a slot with voltage 10 or no address goes to the grey
                    // branch below.
                    if(Volt>10 & sPre.getString("Mac1","").length()>6){
                        temp=Temp;
                        // Pressure is stored in tenths, for example Psi 476 becomes 47.6.
                        psi=(float)Psi/10;
                        switch (tempfmt_fg){
                            case 0:
                                trialu_temp.setText(String.format("%2.1f",temp)+tempfmt_str);
                                break;
                            case 1:
                                // Fahrenheit is computed in float: Temp 25 gives 25*9/5+32 = 77.0,
                                // shown as "77.0°F".
                                trialu_temp.setText(String.format("%2.1f",temp*9/5+32)+tempfmt_str);
                                break;
                        }
                        switch (psifmt_fg){
                            case 0:
                                // The reading has 14.6 taken off and is then scaled by the
                                // psi-to-bar factor: 47.6 gives 33.0, times 0.06895 is 2.275, and
                                // the one-decimal format shows "2.3". For Kpa the same 33.0 times
                                // 6.895 shows "227.5".
                                trialu_psi.setText(String.format("%2.1f",(psi-14.6)*0.06895));
                                break;
                            case 1:
                                trialu_psi.setText(String.format("%2.1f",(psi-14.6)));
                                break;
                            case 2:
                                trialu_psi.setText(String.format("%2.1f",(psi-14.6)*6.895));
                                break;
                        }
                        // Volt 31 becomes 3.1 and is shown as "3.1v".
                        volt=(float)Volt/10;
                        trialu_volt.setText(String.format("%2.1f",volt)+"v");
                        // Alarm colours are used only while the slot's alarm flag is set;
                        // otherwise every value is drawn white and the warning icon is hidden.
                        if(sPre.getBoolean("Alarm1",false)){
                            int alarmfg=sPre.getInt("AlarmFg1",0);
                            // AlarmFg is a bit set: 1 marks voltage, 2 marks temperature, and 4 or
                            // 8 marks pressure. For example 6 turns temperature amber and pressure
                            // orange with the icon shown, and leaves voltage white.
                            if((alarmfg & 2)==2)
                                trialu_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                trialu_temp.setTextColor(Color.WHITE);
                            if(((alarmfg & 4)==4) | ((alarmfg & 8)==8)){
                                trialu_psi.setTextColor(Color.rgb(250,100,0));
                                trialu_pf.setTextColor(Color.rgb(250,100,0));
                                trialuI1.setVisibility(View.VISIBLE);
                            }else{
                                trialu_psi.setTextColor(Color.WHITE);
                                trialu_pf.setTextColor(Color.WHITE);
                                trialuI1.setVisibility(View.INVISIBLE);
                            }
                            if((alarmfg & 1)==1)
                                trialu_volt.setTextColor(Color.YELLOW);
                            else
                                trialu_volt.setTextColor(Color.WHITE);
                            // Beeps once for each refresh of an alarmed slot while "alarm_sound"
                            // is on, so repeated broadcasts give repeated beeps.
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();
                        }else {
                            trialu_temp.setTextColor(Color.WHITE);
                            trialu_psi.setTextColor(Color.WHITE);
                            trialu_pf.setTextColor(Color.WHITE);
                            trialu_volt.setTextColor(Color.WHITE);
                            trialuI1.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        // The slot has no live sensor: values are greyed and shown as dashes, and
                        // the unit label becomes "---" plus the format.
                        trialu_temp.setTextColor(Color.DKGRAY);
                        trialu_psi.setTextColor(Color.DKGRAY);
                        trialu_pf.setTextColor(Color.DKGRAY);
                        trialu_volt.setTextColor(Color.DKGRAY);
                        trialu_temp.setText("---"+tempfmt_str);
                        trialu_psi.setText("---");
                        trialu_pf.setText("---"+psifmt_str);
                        trialu_volt.setText("---v");
                        trialuI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Same steps as code 1, for slot 2 and its Volt2, Temp2, Psi2, Mac2, Alarm2 and
                // AlarmFg2 keys.
                case 2:
                    tempfmt_str=sPre.getString("tempformat","\u00B0C");
                    psifmt_str=sPre.getString("psiformat","Bar");
                    tempfmt_fg=0;
                    psifmt_fg=0;
                    if(tempfmt_str.compareTo("°C")==0) tempfmt_fg=0;
                    if(tempfmt_str.compareTo("°F")==0) tempfmt_fg=1;
                    if(psifmt_str.compareTo("Bar")==0) psifmt_fg=0;
                    if(psifmt_str.compareTo("Psi")==0) psifmt_fg=1;
                    if(psifmt_str.compareTo("Kpa")==0) psifmt_fg=2;
                    Volt=sPre.getInt("Volt2",0);
                    Temp=sPre.getInt("Temp2",0);
                    Psi=sPre.getInt("Psi2",0);
                    triaru_pf.setText(psifmt_str);
                    if(Volt>10 & sPre.getString("Mac2","").length()>6){
                        temp=Temp;
                        psi=(float)Psi/10;
                        switch (tempfmt_fg){
                            case 0:
                                triaru_temp.setText(String.format("%2.1f",temp)+tempfmt_str);
                                break;
                            case 1:
                                triaru_temp.setText(String.format("%2.1f",temp*9/5+32)+tempfmt_str);
                                break;
                        }
                        switch (psifmt_fg){
                            case 0:
                                triaru_psi.setText(String.format("%2.1f",(psi-14.6)*0.06895));
                                break;
                            case 1:
                                triaru_psi.setText(String.format("%2.1f",(psi-14.6)));
                                break;
                            case 2:
                                triaru_psi.setText(String.format("%2.1f",(psi-14.6)*6.895));
                                break;
                        }
                        volt=(float)Volt/10;
                        triaru_volt.setText(String.format("%2.1f",volt)+"v");
                        if(sPre.getBoolean("Alarm2",false)){
                            int alarmfg=sPre.getInt("AlarmFg2",0);
                            if((alarmfg & 2)==2)
                                triaru_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                triaru_temp.setTextColor(Color.WHITE);
                            if(((alarmfg & 4)==4) | ((alarmfg & 8)==8)){
                                triaru_psi.setTextColor(Color.rgb(250,100,0));
                                triaru_pf.setTextColor(Color.rgb(250,100,0));
                                triaruI1.setVisibility(View.VISIBLE);
                            }else{
                                triaru_psi.setTextColor(Color.WHITE);
                                triaru_pf.setTextColor(Color.WHITE);
                                triaruI1.setVisibility(View.INVISIBLE);
                            }
                            if((alarmfg & 1)==1)
                                triaru_volt.setTextColor(Color.YELLOW);
                            else
                                triaru_volt.setTextColor(Color.WHITE);
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();

                        }else {
                            triaru_temp.setTextColor(Color.WHITE);
                            triaru_psi.setTextColor(Color.WHITE);
                            triaru_pf.setTextColor(Color.WHITE);
                            triaru_volt.setTextColor(Color.WHITE);
                            triaruI1.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        triaru_temp.setTextColor(Color.DKGRAY);
                        triaru_psi.setTextColor(Color.DKGRAY);
                        triaru_pf.setTextColor(Color.DKGRAY);
                        triaru_volt.setTextColor(Color.DKGRAY);
                        triaru_temp.setText("---"+tempfmt_str);
                        triaru_psi.setText("---");
                        triaru_pf.setText("---"+psifmt_str);
                        triaru_volt.setText("---v");
                        triaruI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Same steps as code 1, for slot 3 and its keys numbered 3.
                case 3:
                    tempfmt_str=sPre.getString("tempformat","\u00B0C");
                    psifmt_str=sPre.getString("psiformat","Bar");
                    tempfmt_fg=0;
                    psifmt_fg=0;
                    if(tempfmt_str.compareTo("°C")==0) tempfmt_fg=0;
                    if(tempfmt_str.compareTo("°F")==0) tempfmt_fg=1;
                    if(psifmt_str.compareTo("Bar")==0) psifmt_fg=0;
                    if(psifmt_str.compareTo("Psi")==0) psifmt_fg=1;
                    if(psifmt_str.compareTo("Kpa")==0) psifmt_fg=2;
                    Volt=sPre.getInt("Volt3",0);
                    Temp=sPre.getInt("Temp3",0);
                    Psi=sPre.getInt("Psi3",0);
                    triamd_pf.setText(psifmt_str);
                    if(Volt>10 & sPre.getString("Mac3","").length()>6){
                        temp=Temp;
                        psi=(float)Psi/10;
                        switch (tempfmt_fg){
                            case 0:
                                triamd_temp.setText(String.format("%2.1f",temp)+tempfmt_str);
                                break;
                            case 1:
                                triamd_temp.setText(String.format("%2.1f",(temp*9/5+32))+tempfmt_str);
                                break;
                        }
                        switch (psifmt_fg){
                            case 0:
                                triamd_psi.setText(String.format("%2.1f",(psi-14.6)*0.06895));
                                break;
                            case 1:
                                triamd_psi.setText(String.format("%2.1f",(psi-14.6)));
                                break;
                            case 2:
                                triamd_psi.setText(String.format("%2.1f",(psi-14.6)*6.895));
                                break;
                        }
                        volt=(float)Volt/10;
                        triamd_volt.setText(String.format("%2.1f",volt)+"v");
                        if(sPre.getBoolean("Alarm3",false)){
                            int alarmfg=sPre.getInt("AlarmFg3",0);
                            if((alarmfg & 2)==2)
                                triamd_temp.setTextColor(Color.rgb(255,199,0));
                            else
                                triamd_temp.setTextColor(Color.WHITE);
                            if(((alarmfg & 4)==4) | ((alarmfg & 8)==8)){
                                triamd_psi.setTextColor(Color.rgb(250,100,0));
                                triamd_pf.setTextColor(Color.rgb(250,100,0));
                                triamdI1.setVisibility(View.VISIBLE);
                            }else{
                                triamd_psi.setTextColor(Color.WHITE);
                                triamd_pf.setTextColor(Color.WHITE);
                                triamdI1.setVisibility(View.INVISIBLE);
                            }
                            if((alarmfg & 1)==1)
                                triamd_volt.setTextColor(Color.YELLOW);
                            else
                                triamd_volt.setTextColor(Color.WHITE);
                            if(sPre.getBoolean("alarm_sound", false))
                                Beep();

                        }else {
                            triamd_temp.setTextColor(Color.WHITE);
                            triamd_psi.setTextColor(Color.WHITE);
                            triamd_pf.setTextColor(Color.WHITE);
                            triamd_volt.setTextColor(Color.WHITE);
                            triamdI1.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        triamd_temp.setTextColor(Color.DKGRAY);
                        triamd_psi.setTextColor(Color.DKGRAY);
                        triamd_pf.setTextColor(Color.DKGRAY);
                        triamd_volt.setTextColor(Color.DKGRAY);
                        triamd_temp.setText("---"+tempfmt_str);
                        triamd_psi.setText("---");
                        triamd_pf.setText("---"+psifmt_str);
                        triamd_volt.setText("---v");
                        triamdI1.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 10:
                    // Code 10 comes from the pairing timer thread after 30 one-second waits during
                    // which "learn" stayed true.
                    if (pd!=null)
                        pd.dismiss();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TriAActivity.this) ;
                    dialog.setMessage(getResources().getString(R.string.pair_err));
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                    // Clearing "learn" makes the receiver treat later broadcasts as readings
                    // again; the slot's address was emptied when pairing began, so it stays
                    // unpaired.
                    sPre.edit().putBoolean("learn",false).apply();
                    break;
                case 11:
                    if (pd!=null)
                        pd.dismiss();
                    // Copies the address last stored under "Mac" into the slot chosen by the
                    // tapped pair icon.
                    switch(LearnPtr){
                        case 1:
                            sPre.edit().putString("Mac1", sPre.getString("Mac","")).apply();
                            // This check needs more than 10 characters to hide the pair icon, a
                            // stricter limit than the 6 used by code 0.
                            if(sPre.getString("Mac1","").length()>10)
                                trialupair.setVisibility(View.INVISIBLE);
                            else
                                trialupair.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            sPre.edit().putString("Mac2", sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac2","").length()>10)
                                triarupair.setVisibility(View.INVISIBLE);
                            else
                                triarupair.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            sPre.edit().putString("Mac3", sPre.getString("Mac","")).apply();
                            if(sPre.getString("Mac3","").length()>10)
                                triamdpair.setVisibility(View.INVISIBLE);
                            else
                                triamdpair.setVisibility(View.VISIBLE);
                            break;
                    }
                    Log.e("TPMSLOG","Message 0");
                    dialog = new AlertDialog.Builder(TriAActivity.this) ;
                    dialog.setMessage(getResources().getString(R.string.pair_ok));
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                    // The receiver has already cleared "learn" before sending 11; this write sets
                    // it false again, which also ends the timer loop at its next check.
                    sPre.edit().putBoolean("learn",false).apply();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown, so the readings stay visible.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |=  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(params);
        // The Android framework requires requestWindowFeature to be called before setContentView,
        // so these two steps must keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tri_aactivity);
        // Must be set before any handler message runs, since every code reads preferences.
        sPre = PreferenceManager.getDefaultSharedPreferences(this);
        trialupair=findViewById(R.id.trialupair);
        triarupair=findViewById(R.id.triarupair);
        triamdpair=findViewById(R.id.triamdpair);
        trialu=findViewById(R.id.trialu);
        triaru=findViewById(R.id.triaru);
        triamd=findViewById(R.id.triamd);
        trialuI1=findViewById(R.id.trialuI1);
        triaruI1=findViewById(R.id.triaruI1);
        triamdI1=findViewById(R.id.triamdI1);
        trialu_psi=findViewById(R.id.trialu_psi);
        trialu_volt=findViewById(R.id.trialu_volt);
        trialu_pf=findViewById(R.id.trialu_pf);
        trialu_temp=findViewById(R.id.trialu_temp);
        triamd_psi=findViewById(R.id.triamd_psi);
        triamd_volt=findViewById(R.id.triamd_volt);
        triamd_pf=findViewById(R.id.triamd_pf);
        triamd_temp=findViewById(R.id.triamd_temp);
        triaru_psi=findViewById(R.id.triaru_psi);
        triaru_volt=findViewById(R.id.triaru_volt);
        triaru_pf=findViewById(R.id.triaru_pf);
        triaru_temp=findViewById(R.id.triaru_temp);
        triaTitle=findViewById(R.id.triaTitle);
        triamessage=findViewById(R.id.triamessage);
        triaivMessage=findViewById(R.id.triaivMessage);
        triaivicon1=findViewById(R.id.triaivicon1);
        triaivSetup=findViewById(R.id.triaivSetup);
        // The message text and its two icons start hidden; nothing in this class shows them again.
        triaivMessage.setVisibility(View.INVISIBLE);
        triaivicon1.setVisibility(View.INVISIBLE);
        triamessage.setVisibility(View.INVISIBLE);
        triaivSetup.setClickable(true);
        // A tap on the setup icon opens SetupActivity; unit and alarm settings changed there are
        // picked up by the refresh in onResume on return.
        triaivSetup.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(TriAActivity.this, SetupActivity.class);
                    startActivity(intent);
                }});
        // Set before the receiver is registered in onResume, so broadcasts are forwarded from the
        // first one onward.
        nowMode=0;
        // Code 0 is queued, not run at once; it draws after onCreate returns, when all views above
        // are bound.
        SendMessage(0);
        // Starts the sensor service on every create; see startSensorService for the permission
        // request that happens first.
        startSensorService();
        trialupair.setClickable(true);
        triarupair.setClickable(true);
        triamdpair.setClickable(true);
        trialupair.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Indeterminate progress dialog; it is dismissed only by code 10 or 11, so
                        // it stays up until the pairing ends one way or the other.
                        pd = ProgressDialog.show(TriAActivity.this, "", getResources().getString(R.string.pairing), true);
                        LearnPtr=1;
                        // Clearing this slot first stops the receiver from rejecting a sensor just
                        // because it was already paired here; the other slots' addresses still
                        // block their own sensors.
                        sPre.edit().putString("Mac1","").apply();
                        // apply writes the in-memory value at once, so the check on the next line
                        // always sees true and the timer thread is always started.
                        sPre.edit().putBoolean("learn",true).apply();
                        if(sPre.getBoolean("learn",false)) {
                            Thread thread=new Thread(new Runnable() {
                                public void run() {
                                    int i;
                                    // Polls once per second for up to 30 seconds and leaves early
                                    // when the receiver clears "learn"; the interval is set by
                                    // delay(1000).
                                    for(i=0;i<30;i++){
                                        delay(1000);
                                        if(!sPre.getBoolean("learn",false))
                                            break;
                                        Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                                    }
                                    // Only a pairing that is still open after the wait reports a
                                    // timeout; a pairing finished by the receiver has already
                                    // cleared the flag.
                                    if(sPre.getBoolean("learn",false))
                                        SendMessage(10);
                                }
                            });
                            thread.start();
                        }
                    }});
        // Same pairing flow as the first slot, writing into LearnPtr 2 and Mac2.
        triarupair.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        pd = ProgressDialog.show(TriAActivity.this, "", getResources().getString(R.string.pairing), true);
                        LearnPtr=2;
                        sPre.edit().putString("Mac2","").apply();
                        sPre.edit().putBoolean("learn",true).apply();
                        if(sPre.getBoolean("learn",false)) {
                            Thread thread=new Thread(new Runnable() {
                                public void run() {
                                    int i;
                                    for(i=0;i<30;i++){
                                        delay(1000);
                                        if(!sPre.getBoolean("learn",false))
                                            break;
                                        Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                                    }
                                    if(sPre.getBoolean("learn",false))
                                        SendMessage(10);
                                }
                            });
                            thread.start();
                        }

                    }});
        // Same pairing flow as the first slot, writing into LearnPtr 3 and Mac3.
        triamdpair.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        pd = ProgressDialog.show(TriAActivity.this, "", getResources().getString(R.string.pairing), true);
                        LearnPtr=3;
                        sPre.edit().putString("Mac3","").apply();
                        sPre.edit().putBoolean("learn",true).apply();
                        if(sPre.getBoolean("learn",false)) {
                            Thread thread=new Thread(new Runnable() {
                                public void run() {
                                    int i;
                                    for(i=0;i<30;i++){
                                        delay(1000);
                                        if(!sPre.getBoolean("learn",false))
                                            break;
                                        Log.e("TPMSLOG","Learn Time:"+String.valueOf(i));
                                    }
                                    if(sPre.getBoolean("learn",false))
                                        SendMessage(10);
                                }
                            });
                            thread.start();
                        }

                    }});
        trialu.setClickable(true);
        triaru.setClickable(true);
        triamd.setClickable(true);
        // A long press asks for confirmation and then unpairs the first slot; the Issue02 button
        // clears it and the Issue03 button only closes the dialog.
        trialu.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TriAActivity.this) ;
                        dialog.setMessage(getResources().getString(R.string.Clear_Tire));
                        dialog.setNegativeButton(getResources().getString(R.string.Issue02), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Emptying the stored address both unpairs the slot and makes the
                                // refresh below draw it grey.
                                sPre.edit().putString("Mac1","").apply();
                                // The address was just emptied, so this test always takes the else
                                // branch and shows the pair icon.
                                if(sPre.getString("Mac1","").length()>10)
                                    trialupair.setVisibility(View.INVISIBLE);
                                else
                                    trialupair.setVisibility(View.VISIBLE);
                                // Redraws slot 1 from preferences; with no address it takes the
                                // grey placeholder branch of code 1.
                                SendMessage(1);
                            }
                        });
                        dialog.setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });
        triaru.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TriAActivity.this) ;
                        dialog.setMessage(getResources().getString(R.string.Clear_Tire));
                        dialog.setNegativeButton(getResources().getString(R.string.Issue02), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sPre.edit().putString("Mac2","").apply();
                                if(sPre.getString("Mac2","").length()>10)
                                    triarupair.setVisibility(View.INVISIBLE);
                                else
                                    triarupair.setVisibility(View.VISIBLE);
                                SendMessage(2);
                            }
                        });
                        dialog.setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                        return false;
                    }
                });
        triamd.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(TriAActivity.this) ;
                        dialog.setMessage(getResources().getString(R.string.Clear_Tire));
                        dialog.setNegativeButton(getResources().getString(R.string.Issue02), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sPre.edit().putString("Mac3","").apply();
                                if(sPre.getString("Mac3","").length()>10)
                                    triamdpair.setVisibility(View.INVISIBLE);
                                else
                                    triamdpair.setVisibility(View.VISIBLE);
                                SendMessage(3);
                            }
                        });
                        dialog.setPositiveButton(getResources().getString(R.string.Issue03), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();
                        return false;
                    }
                });
    }

    /**
     * Plays a short alarm tone at full volume on the alarm stream; any exception from creating or
     * starting the tone generator is logged and the beep is skipped.
     */
    public  void Beep(){
        try {
            final ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            // The tone lasts 100 ms, and the release is scheduled at 500 ms, after it ends.
            beep.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            // Released once the tone is over, so that repeated beeps do not use up audio resources.
            mHandler.postDelayed(new Runnable() { public void run() { beep.release(); } }, 500);
        } catch(Exception e){ Log.d("TPMSLOG", "Exception while playing sound:" + e);}
    }

    /**
     * Queues a code for mHandler; safe to call from any thread because handleMessage always runs
     * on the main thread.
     */
    public void SendMessage(int type){
        Message msg = new Message();
        msg.what = type;
        mHandler.sendMessage(msg);
    }

    /**
     * Blocks the calling thread for the given milliseconds; only the pairing timer threads call
     * it, never the UI thread. An interrupt is printed and ends the wait early.
     */
    public void delay(int interval){
        try
        {
            Thread.sleep(interval);
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back in mode 0 sends the task to the background and then ends the whole process,
        // stopping anything else running in it; in any other mode the press does nothing because
        // super is not called.
        if(nowMode==0) {
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // "BYE" is a flag set elsewhere to make the app exit when this screen comes back; it is
        // cleared first so the next start does not exit at once.
        if(sPre.getBoolean("BYE",false)) {
            Log.e("TPMSLOG","onRestart BYE");
            sPre.edit().putBoolean("BYE",false).apply();
            // apply above has already made the change in memory; this commit of an empty editor
            // blocks until preferences are written, before the process is killed.
            sPre.edit().commit();
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
        else {
            // Redraws all three slots, since broadcasts received while the activity was stopped
            // were never delivered here; code 4 matches no handler case and changes nothing.
            SendMessage(1);
            SendMessage(2);
            SendMessage(3);
            SendMessage(4);
        }
    }

    /**
     * Receives the local "cartpms-message" broadcasts while the activity is resumed; it either
     * finishes an open pairing or passes a slot number to the handler.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The slot number comes from the "cartpms-cmd" extra; a broadcast without it gives -1
            // and is ignored by the switch below.
            int action=intent.getIntExtra("cartpms-cmd",-1);
            Log.e("TPMSLOG","BroadcastReceiver:"+String.valueOf(action));
            // While pairing is open, any broadcast is taken as a possible new sensor and its
            // action number is not used.
            if(sPre.getBoolean("learn",false)) {
                // The sensor address is read from preferences under "Mac", not from the intent, so
                // it must be stored there before the broadcast is sent.
                String macaddr=sPre.getString("Mac","");
                Log.e("PAIR",String.format("%s/%s/%s/%s/%s",macaddr,sPre.getString("Mac1",""),sPre.getString("Mac2",""),sPre.getString("Mac3",""),sPre.getString("Mac4","")));
                // An address already held by any slot, including a fourth key, is ignored and
                // pairing keeps waiting; since the slot being paired was emptied, an empty "Mac"
                // value is ignored too.
                if(macaddr.compareTo(sPre.getString("Mac1",""))==0) return;
                if(macaddr.compareTo(sPre.getString("Mac2",""))==0) return;
                if(macaddr.compareTo(sPre.getString("Mac3",""))==0) return;
                if(macaddr.compareTo(sPre.getString("Mac4",""))==0) return;
                // Cleared here, before code 11 is handled, so the timer thread sees it at its next
                // check and does not also send 10.
                sPre.edit().putBoolean("learn",false).apply();
                SendMessage(11);
            }
            else
                if(nowMode == 0){
                    // Actions 1 to 3 redraw one slot; 4 is forwarded too but matches no handler
                    // case.
                    switch(action){
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            SendMessage(action);
                            break;
                        default:
                            break;
                    }
                }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered in each onResume and removed in onPause, so broadcasts arrive only while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("cartpms-message"));
        // Redraws every slot from stored values, which picks up readings saved while the screen
        // was away and any unit changes made in setup.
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
     * Asks for location permission where runtime permissions exist and then starts tpms_service.
     * requestPermissions returns at once, so the service is started before the user answers.
     */
    public void startSensorService(){
        // Runtime permission checks apply only from Android 6.0 (API 23); older versions grant
        // them at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Coarse permission missing: both coarse and fine are requested together under the
                // one request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Coarse granted but fine missing: only fine is requested.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
        // From Android 8.0 (API 26) a background app must use startForegroundService, which
        // obliges the service to go to the foreground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, tpms_service.class));
        else
            startService(new Intent(this, tpms_service.class));
    }
}
