/*
 * Shows pressure, temperature and voltage readings for two paired sensor slots, and lets the user
 * pair or clear each slot. onCreate wires the views, queues a reset of the display and starts the
 * background service. A local broadcast receiver, registered only between onResume and onPause,
 * turns "cartpms-message" intents into handler messages. Most display updates go through mHandler
 * by message code: 0 resets both slots, 1 and 2 redraw one slot each from default
 * SharedPreferences, 10 reports a pairing timeout and 11 stores a newly learned sensor. Pairing is
 * a preferences handshake: a click sets "learn", a worker thread waits up to thirty seconds, and
 * the receiver clears "learn" when a new "Mac" value arrives.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MotoActivity extends Activity {

    ImageView motoivSetup, motoivicon1, motoivMessage;

    /**
     * Request code sent with either location permission request made in startSensorService.
     */
    private final static int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    /**
     * Pairing progress dialog, set by either pair click and dismissed by handler codes 10 and 11,
     * which check for null in case no pairing has started.
     */
    ProgressDialog pd = null;

    /**
     * Zero means monitor mode; only this value lets the receiver forward readings and lets the
     * back key end the process.
     */
    int nowMode;

    /**
     * Slot being paired, 1 or 2, set by the pair clicks; handler code 11 uses it to pick Mac1 or
     * Mac2 for the learned Mac, and stores nothing while it is still 0.
     */
    int LearnPtr = 0;

    ImageView motomupair, motomdpair, motomu, motomd, motomuI1, motomdI1;

    TextView motoTitle, motomessage, motomu_psi, motomu_pf, motomu_temp, motomu_volt, motomd_psi, motomd_pf,
			motomd_temp, motomd_volt;

    /**
     * Default shared preferences hold all the state this screen reads: readings and alarm flags
     * with a slot suffix, unit names, the Mac keys and the learn flag.
     */
    SharedPreferences sPre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	// Must come before setContentView, because Android rejects window feature requests once
	// content has been added.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.activity_moto);

	sPre = PreferenceManager.getDefaultSharedPreferences(this);

	motomupair = findViewById(R.id.mupair);
	motomdpair = findViewById(R.id.mdpair);

	motomu = findViewById(R.id.motomu);
	motomd = findViewById(R.id.motomd);

	motomuI1 = findViewById(R.id.motomuI1);
	motomdI1 = findViewById(R.id.motomdI1);

	motomu_psi = findViewById(R.id.motomu_psi);
	motomu_volt = findViewById(R.id.motomu_volt);
	motomu_pf = findViewById(R.id.motomu_pf);
	motomu_temp = findViewById(R.id.motomu_temp);

	motomd_psi = findViewById(R.id.motomd_psi);
	motomd_volt = findViewById(R.id.motomd_volt);
	motomd_pf = findViewById(R.id.motomd_pf);
	motomd_temp = findViewById(R.id.motomd_temp);

	motoTitle = findViewById(R.id.motoTitle);
	motomessage = findViewById(R.id.motomessage);

	motoivMessage = findViewById(R.id.motoivMessage);
	motoivicon1 = findViewById(R.id.motoivicon1);

	motoivSetup = findViewById(R.id.motoivSetup);

	motoivMessage.setVisibility(View.INVISIBLE);
	motoivicon1.setVisibility(View.INVISIBLE);
	motomessage.setVisibility(View.INVISIBLE);

	motoivSetup.setClickable(true);
	motoivSetup.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {

		Intent intent = new Intent(MotoActivity.this, SetupActivity.class);
		startActivity(intent);

	    }
	});

	nowMode = 0; // Monitor mode: sensor updates are shown and back exits the app.

	// Queued rather than run directly, so the reset to dashes and the pair-icon check run on a
	// later pass of the main thread's loop, after onCreate returns.
	SendMessage(0);

	// Requests location permissions if needed and then starts the service without waiting for the
	// user's answer.
	startSensorService();

	motomupair.setClickable(true);
	motomdpair.setClickable(true);

	motomupair.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {

		// The indeterminate dialog stays up until code 10 or 11 dismisses it.
		pd = ProgressDialog.show(MotoActivity.this, "", getResources().getString(R.string.pairing), true);
		LearnPtr = 1;
		// Slot one is emptied before learning, so its old Mac is not rejected as already paired
		// when the receiver compares the new Mac with Mac1 to Mac4; a failed pairing therefore
		// leaves slot one empty.
		sPre.edit().putString("Mac1", "").apply();

		sPre.edit().putBoolean("learn", true).apply();

		// apply updates the in-memory map at once, so this read sees true and the timer thread
		// always starts.
		if (sPre.getBoolean("learn", false)) {

		    new Thread(new Runnable() {
			public void run() {

			    // Polls once a second for up to thirty seconds; the receiver clearing learn ends
			    // the wait at the next check.
			    for (int i = 0; i < 30; i++) {
				delay(1000);
				if (sPre.getBoolean("learn", false) == false) {
				    break;
				}

				Log.e("JAMES", "Learn Time:" + String.valueOf(i));

			    }

			    // If the flag is still set after the loop, no new Mac arrived in time; code 10
			    // then runs on the main thread, shows the failure and clears learn.
			    if (sPre.getBoolean("learn", false)) {
				SendMessage(10);
			    }
					/* Pair Fail */

			}
		    }).start();
		}
	    }

	});

	// Same handshake as the first slot, using slot 2 and Mac2.
	motomdpair.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {

		pd = ProgressDialog.show(MotoActivity.this, "", getResources().getString(R.string.pairing), true);
		LearnPtr = 2;
		sPre.edit().putString("Mac2", "").apply();

		sPre.edit().putBoolean("learn", true).apply();
		if (sPre.getBoolean("learn", false)) {

		    new Thread(new Runnable() {
			public void run() {

			    for (int i = 0; i < 30; i++) {
				delay(1000);
				if (sPre.getBoolean("learn", false) == false) {
				    break;
				}

				Log.e("JAMES", "Learn Time:" + String.valueOf(i));

			    }

			    if (sPre.getBoolean("learn", false)) {
				SendMessage(10);
			    }
				/* Pair Fail */

			}
		    }).start();
		}
	    }

	});

	motomu.setClickable(true);
	motomd.setClickable(true);

	// A long press offers to forget the sensor in slot one; the negative button clears it, and the
	// positive one only closes the dialog.
	motomu.setOnLongClickListener(new OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {

		new AlertDialog.Builder(MotoActivity.this).setMessage(getResources().getString(R.string.Clear_Tire))
				.setNegativeButton(getResources().getString(R.string.Issue02), new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {

				sPre.edit().putString("Mac1", "").apply();

				if (sPre.getString("Mac1", "").length() > 10) {
				    motomupair.setVisibility(View.INVISIBLE);
				} else {
				    motomupair.setVisibility(View.VISIBLE);
				}

				// Code 1 redraws slot one, which falls back to grey dashes now that Mac1 is too
				// short.
				SendMessage(1);
			    }
			}).setPositiveButton(getResources().getString(R.string.Issue03),
				new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {

			    }
			}).show();

		// Returning false leaves the long press unconsumed.
		return false;
	    }

	});

	// Same clear dialog for slot two, acting on Mac2 and redrawing with code 2.
	motomd.setOnLongClickListener(new OnLongClickListener() {

	    @Override
	    public boolean onLongClick(View v) {

		new AlertDialog.Builder(MotoActivity.this).setMessage(getResources().getString(R.string.Clear_Tire))
				.setNegativeButton(getResources().getString(R.string.Issue02), new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {

				sPre.edit().putString("Mac2", "").apply();
				if (sPre.getString("Mac2", "").length() > 10) {
				    motomdpair.setVisibility(View.INVISIBLE);
				} else {
				    motomdpair.setVisibility(View.VISIBLE);
				}

				SendMessage(2);
			    }
			}).setPositiveButton(getResources().getString(R.string.Issue03),
				new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {

			    }
			}).show();

		return false;
	    }

	});

    }

    /**
     * Plays a 100 ms tone at full alarm-stream volume; if creating the generator fails, the
     * exception is logged and no tone plays.
     */
    public void Beep() {
	try {
	    final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
	    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
	    // Released once the tone is over, so that repeated beeps do not use up audio resources.
	    mHandler.postDelayed(new Runnable() { public void run() { toneG.release(); } }, 500);
	} catch (Exception e) {

	    Log.d("JAMES", "Exception while playing sound:" + e);

	}
    }

    /**
     * Queues code i on mHandler, so callers on any thread, including the pairing timers, reach the
     * views only through the main thread.
     */
    public void SendMessage(int i) {
	Message msg = new Message();
	msg.what = i;
	mHandler.sendMessage(msg);
    }

    /**
     * Blocks the calling thread; called only from the pairing worker threads.
     */
    public void delay(int i) {
	try {
	    Thread.sleep(i);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onBackPressed() {
	switch (nowMode) {
	    case 0:

		// In monitor mode, back sends the task to the background and then ends the process
		// outright instead of finishing the activity.
		this.moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
		break;
	    default:

		break;
	}
    }

    public void onRestart() {
	super.onRestart();

	// A true BYE flag ends the process on return; it is cleared first so that a later start does
	// not end at once.
	if (sPre.getBoolean("BYE", false)) {
	    Log.e("JAMES", "onRestart BYE");
	    sPre.edit().putBoolean("BYE", false).apply();
	    sPre.edit().commit();
	    this.moveTaskToBack(true);
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(1);
	} else {
	    // Otherwise the slots are redrawn from preferences, which other screens may have changed.
	    SendMessage(1);
	    SendMessage(2);
	    SendMessage(3);
	    SendMessage(4);
	}

    }

    public void onResume() {
	super.onResume();

	LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
			new IntentFilter("cartpms-message"));

	// Both slots are redrawn on every return to the front, picking up readings stored while the
	// receiver was unregistered.
	SendMessage(1);
	SendMessage(2);

    }

    @Override
    public void onPause() {
	super.onPause();
	// onResume registers the receiver again, so it is released here.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity, the
     * main thread, and every branch may touch views. Each branch works from preferences and the
     * message code only, never from message data.
     */
    Handler mHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {

	    String tfor, pfor;
	    int tf, pf;

	    switch (msg.what) {
		// Startup reset: both slots show grey dashes, and each pair icon shows only while its Mac
		// is six characters or fewer.
		case 0:
		    /*
		    * Set Title
		    */
		    motoTitle.setText(getResources().getString(R.string.Monitor_Title));

		    motomu_temp.setTextColor(Color.DKGRAY);
		    motomu_psi.setTextColor(Color.DKGRAY);
		    motomu_pf.setTextColor(Color.DKGRAY);
		    motomu_volt.setTextColor(Color.DKGRAY);

		    motomu_temp.setText("---");
		    motomu_psi.setText("---");
		    motomu_pf.setText("Bar");
		    motomu_volt.setText("---v");

		    motomuI1.setVisibility(View.INVISIBLE);

		    if (sPre.getString("Mac1", "").length() > 6) {
			motomupair.setVisibility(View.INVISIBLE);
		    } else {
			motomupair.setVisibility(View.VISIBLE);
		    }

		    motomd_temp.setTextColor(Color.DKGRAY);
		    motomd_psi.setTextColor(Color.DKGRAY);
		    motomd_pf.setTextColor(Color.DKGRAY);
		    motomd_volt.setTextColor(Color.DKGRAY);

		    motomd_temp.setText("---");
		    motomd_psi.setText("---");
		    motomd_pf.setText("Bar");
		    motomd_volt.setText("---v");

		    motomdI1.setVisibility(View.INVISIBLE);

		    if (sPre.getString("Mac2", "").length() > 6) {
			motomdpair.setVisibility(View.INVISIBLE);
		    } else {
			motomdpair.setVisibility(View.VISIBLE);
		    }

		    break;
		case 1:

            		/* set format temperaturer */
		    tfor = sPre.getString("tempformat", "°C");
		    // An unknown unit name leaves tf or pf at 0, so Celsius or Bar arithmetic is used
		    // while the stored name is still shown as the suffix.
		    pfor = sPre.getString("psiformat", "Bar");

		    tf = 0;

		    if (tfor.compareTo("°C") == 0)
			tf = 0;
		    if (tfor.compareTo("°F") == 0)
			tf = 1;

		    pf = 0;

		    if (pfor.compareTo("Bar") == 0)
			pf = 0;
		    if (pfor.compareTo("Psi") == 0)
			pf = 1;
		    if (pfor.compareTo("Kpa") == 0)
			pf = 2;

		    int Volt, Temp, Psi;

		    // Readings default to 0, which fails the Volt test below and draws dashes.
		    Volt = sPre.getInt("Volt1", 0);
		    Temp = sPre.getInt("Temp1", 0);
		    Psi = sPre.getInt("Psi1", 0);

		    float ft, fp, fv;

		    motomu_pf.setText(pfor);
		    // Live values appear only when raw Volt exceeds 10 and Mac1 is longer than six
		    // characters; otherwise the grey-dash branch runs.
		    if (
				(((Volt > 10) & (sPre.getString("Mac1", "").length() > 6)) == true)
				) {

			ft = Temp;
			// Raw pressure is in tenths, so Psi 450 gives fp 45.0.
			fp = Psi / 10.0f;

			// Temp is taken as Celsius; Fahrenheit is 9t/5+32, so Temp 25 shows 25.0°C or 77.0°F.
			switch (tf) {
			    case 0:
			    /* Degree C */
				motomu_temp.setText(String.format("%2.1f", ft) + tfor);
				break;
			    case 1:
			    /* Degree F */
				motomu_temp.setText(String.format("%2.1f", ((9.0f * ft / 5.0f) + 32.0f)) + tfor);
				break;
			    default:
				break;
			}

			// fp minus 14.6 is the shown Psi value, and Bar and Kpa scale it: fp 45.0 gives 30.4
			// Psi, 30.4 × 0.06895 ≈ 2.10 shown as 2.1 Bar, or 30.4 × 6.895 ≈ 209.6 Kpa.
			switch (pf) {
			    case 0:
            		    /* Bar */
				motomu_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
				break;
			    case 1:
            		    /* Psi */
				motomu_psi.setText(String.format("%2.1f", (fp - 14.6)));
				break;
			    case 2:
            		    /* Kpa */
				motomu_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));
				break;
			    default:
				break;
			}

			// Volt is in tenths too, so 31 shows 3.1v, and the test above needs more than 1.0v.
			fv = Volt;
			fv = fv / 10.0f;
			motomu_volt.setText(String.format("%2.1f", fv) + "v");

			// With Alarm1 set, bits of AlarmFg1 pick colours: 0x02 tints temperature, 0x04 or 0x08
			// tints pressure and shows motomuI1, and 0x01 turns voltage yellow; for example, fg
			// 0x05 gives yellow voltage, tinted pressure and white temperature.
			if (sPre.getBoolean("Alarm1", false)) {
			    /* Check Temperater & PSI */

			    int fg = sPre.getInt("AlarmFg1", 0x0);

			    if ((fg & 0x02) == 0x02) {
            		    /* Set Color */
				motomu_temp.setTextColor(Color.rgb(255, 199, 0));
			    } else {
            		    /* Set Color */
				motomu_temp.setTextColor(Color.WHITE);
			    }

			    if (((fg & 0x04) == 0x04) | ((fg & 0x08) == 0x08)) {

				motomu_psi.setTextColor(Color.rgb(250, 100, 0));
				motomu_pf.setTextColor(Color.rgb(250, 100, 0));
				motomuI1.setVisibility(View.VISIBLE);
			    } else {
				motomu_psi.setTextColor(Color.WHITE);
				motomu_pf.setTextColor(Color.WHITE);
				motomuI1.setVisibility(View.INVISIBLE);

			    }

			    if ((fg & 0x01) == 0x01) {
            		    /* Set yellow color */
				motomu_volt.setTextColor(Color.YELLOW);
			    } else {
            		    /* set white color */
				motomu_volt.setTextColor(Color.WHITE);
			    }

			    // The beep repeats on every code 1 redraw while Alarm1 stays set and sound is
			    // enabled.
			    if (sPre.getBoolean("alarm_sound", false)) {
				Beep();
			    }
			} else {
            		    /* White color */
			    motomu_temp.setTextColor(Color.WHITE);
			    motomu_psi.setTextColor(Color.WHITE);
			    motomu_pf.setTextColor(Color.WHITE);
			    motomu_volt.setTextColor(Color.WHITE);
			    motomuI1.setVisibility(View.INVISIBLE);

			}
		    } else {
            		/* Set gray color & ---*/
			motomu_temp.setTextColor(Color.DKGRAY);
			// The grey dashes keep the unit names as suffixes, so the chosen units stay visible
			// without readings.
			motomu_psi.setTextColor(Color.DKGRAY);
			motomu_pf.setTextColor(Color.DKGRAY);
			motomu_volt.setTextColor(Color.DKGRAY);

			motomu_temp.setText("---" + tfor);
			motomu_psi.setText("---");
			motomu_pf.setText("---" + pfor);
			motomu_volt.setText("---v");
			motomuI1.setVisibility(View.INVISIBLE);

		    }

		    break;
		// Repeats slot one's steps with the keys ending in 2 and the motomd views.
		case 2:
		    tfor = sPre.getString("tempformat", "°C");
		    pfor = sPre.getString("psiformat", "Bar");

		    tf = 0;

		    if (tfor.compareTo("°C") == 0)
			tf = 0;
		    if (tfor.compareTo("°F") == 0)
			tf = 1;

		    pf = 0;

		    if (pfor.compareTo("Bar") == 0)
			pf = 0;
		    if (pfor.compareTo("Psi") == 0)
			pf = 1;
		    if (pfor.compareTo("Kpa") == 0)
			pf = 2;

		    Volt = sPre.getInt("Volt2", 0);
		    Temp = sPre.getInt("Temp2", 0);
		    Psi = sPre.getInt("Psi2", 0);

		    motomd_pf.setText(pfor);
		    if (
				(((Volt > 10) & (sPre.getString("Mac2", "").length() > 6)) == true)
				) {

            		/* Just show Temperater & Tire Pressure */
			ft = Temp;
			fp = Psi / 10.0f;

			switch (tf) {
			    case 0:

            		    /* Degree C */
				motomd_temp.setText(String.format("%2.1f", ft) + tfor);
				break;
			    case 1:

            		    /* Degree F */
				motomd_temp.setText(String.format("%2.1f", ((9.0f * ft / 5.0f) + 32.0f)) + tfor);

				break;
			    default:

				break;
			}

			switch (pf) {
			    case 0:

            		    /* Bar */
				motomd_psi.setText(String.format("%2.1f", (fp - 14.6) * 0.06895));
				break;
			    case 1:

            		    /* Psi */
				motomd_psi.setText(String.format("%2.1f", (fp - 14.6)));
				break;
			    case 2:

            		    /* Kpa */
				motomd_psi.setText(String.format("%2.1f", (fp - 14.6) * 6.895));

				break;
			    default:

				break;
			}

			fv = Volt;
			fv = fv / 10.0f;
			motomd_volt.setText(String.format("%2.1f", fv) + "v");

			if (sPre.getBoolean("Alarm2", false)) {
			    /* Check Temperater & PSI */

			    int fg = sPre.getInt("AlarmFg2", 0x0);

			    if ((fg & 0x02) == 0x02) {
            		    /* Set Color */
				motomd_temp.setTextColor(Color.rgb(255, 199, 0));
			    } else {
            		    /* Set Color */
				motomd_temp.setTextColor(Color.WHITE);
			    }

			    if (((fg & 0x04) == 0x04) | ((fg & 0x08) == 0x08)) {

				motomd_psi.setTextColor(Color.rgb(250, 100, 0));
				motomd_pf.setTextColor(Color.rgb(250, 100, 0));
				motomdI1.setVisibility(View.VISIBLE);
			    } else {

				motomd_psi.setTextColor(Color.WHITE);
				motomd_pf.setTextColor(Color.WHITE);
				motomdI1.setVisibility(View.INVISIBLE);

			    }

			    if ((fg & 0x01) == 0x01) {
            		    /* Set yellow color */
				motomd_volt.setTextColor(Color.YELLOW);
			    } else {
            		    /* set white color */
				motomd_volt.setTextColor(Color.WHITE);
			    }

			    if (sPre.getBoolean("alarm_sound", false)) {
				Beep();
			    }
			} else {
            		    /* White color */
			    motomd_temp.setTextColor(Color.WHITE);
			    motomd_psi.setTextColor(Color.WHITE);
			    motomd_pf.setTextColor(Color.WHITE);
			    motomd_volt.setTextColor(Color.WHITE);
			    motomdI1.setVisibility(View.INVISIBLE);

			}
		    } else {
            		/* Set gray color & ---*/
			motomd_temp.setTextColor(Color.DKGRAY);
			motomd_psi.setTextColor(Color.DKGRAY);
			motomd_pf.setTextColor(Color.DKGRAY);
			motomd_volt.setTextColor(Color.DKGRAY);

			motomd_temp.setText("---" + tfor);
			motomd_psi.setText("---");
			motomd_pf.setText("---" + pfor);
			motomd_volt.setText("---v");
			motomdI1.setVisibility(View.INVISIBLE);

		    }

		    break;

		// Pairing timeout from a worker thread: dismisses the progress dialog, reports failure and
		// clears learn so that the receiver goes back to forwarding readings.
		case 10:
		    if (pd != null) {
			pd.dismiss();
		    }

            	    /* Pair Failed */
		    new AlertDialog.Builder(MotoActivity.this).setMessage(getResources().getString(R.string.pair_err))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		    }).show();

		    sPre.edit().putBoolean("learn", false).apply();
		    break;
		// Sent by the receiver once a new Mac arrives while learning; the current Mac is copied
		// into the slot that LearnPtr names.
		case 11:

		    if (pd != null) {
			pd.dismiss();
		    }

		    switch (LearnPtr) {
			case 1:
			    sPre.edit().putString("Mac1", sPre.getString("Mac", "")).apply();
			    // The pair icon hides only when the stored Mac is longer than ten characters.
			    if (sPre.getString("Mac1", "").length() > 10) {
				motomupair.setVisibility(View.INVISIBLE);
			    } else {
				motomupair.setVisibility(View.VISIBLE);
			    }
			    break;
			case 2:
			    sPre.edit().putString("Mac2", sPre.getString("Mac", "")).apply();
			    if (sPre.getString("Mac2", "").length() > 10) {
				motomdpair.setVisibility(View.INVISIBLE);
			    } else {
				motomdpair.setVisibility(View.VISIBLE);
			    }
			    break;
			default:
			    break;
		    }

		    Log.e("JAMES", "Message 0");

            	    /* Pair ok */
		    new AlertDialog.Builder(MotoActivity.this).setMessage(getResources().getString(R.string.pair_ok))
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		    }).show();

		    sPre.edit().putBoolean("learn", false).apply();
		    break;
	    }
	}

    };

    /**
     * Broadcasts that arrive while another screen is in front are missed; the redraw in onResume
     * fills in the readings they would have shown.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {

	    // A missing extra gives -1, which matches no forwarded code.
	    int cmd = intent.getIntExtra("cartpms-cmd", -1);

	    Log.e("JAMES", "BroadcastReceiver:" + String.valueOf(cmd));

	    // While learning, every broadcast counts as a pairing attempt using the current Mac value,
	    // whatever its command.
	    if (sPre.getBoolean("learn", false)) {

		String s;

		s = sPre.getString("Mac", "");

		Log.e("PAIR", String.format("%s/%s/%s/%s/%s", s, sPre.getString("Mac1", ""), sPre.getString("Mac2", ""),
				sPre.getString("Mac3", ""), sPre.getString("Mac4", "")));


		// A Mac already held in any of the four slots is ignored and learning continues, so one
		// sensor cannot fill two slots.
		if ((s.compareTo(sPre.getString("Mac1", "")) == 0))
		    return;
		if ((s.compareTo(sPre.getString("Mac2", "")) == 0))
		    return;
		if ((s.compareTo(sPre.getString("Mac3", "")) == 0))
		    return;
		if ((s.compareTo(sPre.getString("Mac4", "")) == 0))
		    return;

		// Cleared before posting 11, so later broadcasts are handled as readings and the timer
		// thread stops at its next check.
		sPre.edit().putBoolean("learn", false).apply();

		SendMessage(11);

	    } else {

		if (nowMode == 0) {
		    switch (cmd) {
			case 1:
			case 2:
			case 3:
			case 4:
			    SendMessage(cmd);
			    break;
			default:
			    break;
		    }
		}

	    }

	}

    };

    /**
     * On Android 6 and later, asks for both location permissions when coarse is missing, or for
     * fine alone when only fine is missing.
     */
    public void startSensorService() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    if (ContextCompat.checkSelfPermission(MotoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.shouldShowRequestPermissionRationale(MotoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityCompat.requestPermissions(
			MotoActivity.this,
			new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
			REQUEST_CODE_ACCESS_COARSE_LOCATION
		);
	    } else if (ContextCompat.checkSelfPermission(MotoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		ActivityCompat.shouldShowRequestPermissionRationale(MotoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityCompat.requestPermissions(
			MotoActivity.this,
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
			REQUEST_CODE_ACCESS_COARSE_LOCATION
		);
	    }
	}

	// Android 8 and later use startForegroundService, which expects the service to call
	// startForeground soon after; earlier versions use startService.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    startForegroundService(new Intent(this, tpms_service.class));
	} else {
	    startService(new Intent(this, tpms_service.class));
	}

    }
}
