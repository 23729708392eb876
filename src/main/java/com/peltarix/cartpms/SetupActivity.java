/*
 * Shows a settings screen whose values all live in the default SharedPreferences: a sound switch,
 * high and low pressure limits, a high temperature limit, pressure and temperature units, a
 * vehicle type, and a swap of the per-slot keys (Mac, Volt, Temp, Psi numbered 1 to 4) between two
 * slots. Each label opens a dialog whose handler writes preferences and then posts message 0 to
 * mHandler, which runs updateUI to redraw the value labels from preferences. Limits are always
 * stored in one fixed scale, pressure as whole Kpa and temperature as whole °C, and are converted
 * only when typed in or shown, so a unit change needs no rewrite of stored limits. Picking a
 * vehicle type clears all slot keys and makes the user close the app through message 1.
 */
package com.peltarix.cartpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

public class SetupActivity extends Activity {

    /**
     * Assigned in onCreate before any listener is attached; every dialog handler and updateUI read
     * and write through it, so these preferences are the only state the dialogs share with each
     * other and with updateUI.
     */
    SharedPreferences sPre;
    ImageView       ivs_back;

    /**
     * The p labels and the m labels form pairs that open the same dialog (p02/m02 high pressure,
     * p03/m03 low pressure, p04/m04 high temperature, p05/m05 pressure unit, p06/m06 temperature
     * unit, p08/m08 vehicle type); updateUI writes the current values into the m labels.
     */
    TextView        tv_p01;
    TextView        tv_p02;
    TextView        tv_p03;
    TextView        tv_p04;
    TextView        tv_p05;
    TextView        tv_p06;
    TextView        tv_p07;
    TextView        tv_p08;

    TextView        tv_m02;
    TextView        tv_m03;
    TextView        tv_m04;
    TextView        tv_m05;
    TextView        tv_m06;
    TextView        tv_m08;

    /**
     * Mirrors the alarm_sound boolean; it is read once in onCreate and written on every toggle.
     */
    Switch          sw_sound;

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, the
     * main thread; updateUI and CloseApp therefore run on the UI thread, after the callback that
     * posted the message has returned. Any what other than 0 or 1 is ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateUI();
                    break;
                case 1:
                    CloseApp();
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Keeps the display on while this screen is in front.
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(attrs);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setup);
        // Must be assigned before the listeners below can fire, since all of them use it.
        sPre = PreferenceManager.getDefaultSharedPreferences(this);

        ivs_back     = findViewById(R.id.ivs_back);
        tv_p01       = findViewById(R.id.tv_p01);
        tv_p02       = findViewById(R.id.tv_p02);
        tv_p03       = findViewById(R.id.tv_p03);
        tv_p04       = findViewById(R.id.tv_p04);
        tv_p05       = findViewById(R.id.tv_p05);
        tv_p06       = findViewById(R.id.tv_p06);
        tv_p07       = findViewById(R.id.tv_p07);
        tv_p08       = findViewById(R.id.tv_p08);
        tv_m02       = findViewById(R.id.tv_m02);
        tv_m03       = findViewById(R.id.tv_m03);
        tv_m04       = findViewById(R.id.tv_m04);
        tv_m05       = findViewById(R.id.tv_m05);
        tv_m06       = findViewById(R.id.tv_m06);
        tv_m08       = findViewById(R.id.tv_m08);
        sw_sound     = findViewById(R.id.sw_sound);

        // A missing key reads as false, so the switch starts off on a fresh install.
        boolean val = sPre.getBoolean("alarm_sound", false);
        sw_sound.setChecked(val);
        // The listener is attached after setChecked so that restoring the saved state does not
        // trigger a write of the same value.
        sw_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and saves to disk in the
                // background, so a later read in this process already sees the new value.
                sPre.edit().putBoolean("alarm_sound", isChecked).apply();
            }
        });

        // Makes the labels take touches, so the listeners below receive clicks.
        tv_p01       .setClickable(true);
        tv_p02       .setClickable(true);
        tv_p03       .setClickable(true);
        tv_p04       .setClickable(true);
        tv_p05       .setClickable(true);
        tv_p06       .setClickable(true);
        tv_p07       .setClickable(true);
        tv_p08       .setClickable(true);
        tv_m02       .setClickable(true);
        tv_m03       .setClickable(true);
        tv_m04       .setClickable(true);
        tv_m05       .setClickable(true);
        tv_m06       .setClickable(true);
        tv_m08       .setClickable(true);

        ivs_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes this screen; all changes were already saved by the dialogs as they
                // were made.
                finish();
            }
        });

        // tv_p02 and tv_m02 share the same action; the same holds for each later p/m pair.
        tv_p02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHighPressureLimit();
            }
        });

        tv_m02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHighPressureLimit();
            }
        });

        tv_p03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLowPressureLimit();
            }
        });

        tv_m03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editLowPressureLimit();
            }
        });

        tv_p04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHighTemperatureLimit();
            }
        });

        tv_m04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editHighTemperatureLimit();
            }
        });

        tv_p05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePressureUnit();
            }
        });

        tv_m05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choosePressureUnit();
            }
        });

        tv_p06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTemperatureUnit();
            }
        });

        tv_m06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseTemperatureUnit();
            }
        });

        // Offers the slot swap; which dialog appears, or whether the swap happens at once, depends
        // on the stored vehicle type.
        tv_p07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // carformat holds the fixed keys written by chooseVehicleType, not the translated
                // labels. If the value matches none of the four, a click here does nothing.
                String ct = sPre.getString("carformat", "Car");
                if (ct.compareTo("Car") == 0) {
                    // show() is called before the findViewById lookups because the dialog only
                    // builds its content view when first shown; before that the lookups return
                    // null.
                    final AlertDialog show = new AlertDialog.Builder(SetupActivity.this).setView(R.layout.simple_list_item01).show();
                    ImageButton btf01 = show.findViewById(R.id.btf01);
                    ImageButton btf02 = show.findViewById(R.id.btf02);
                    ImageButton btf03 = show.findViewById(R.id.btf03);
                    ImageButton btf04 = show.findViewById(R.id.btf04);
                    ImageButton btf05 = show.findViewById(R.id.btf05);
                    ImageButton btf06 = show.findViewById(R.id.btf06);

                    // Change tire btf01
                    btf01.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The old Mac1 is held in MacTemp before being overwritten; a slot
                            // with no stored value reads as an empty string, and that empty string
                            // is then written into the other slot.
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac2", "");
                            String Mac2 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac2", Mac2).apply();

                            int    temp;
                            // Each swap reads the second slot before writing the first; because
                            // apply updates memory at once, the order matters. Example: Volt1=30,
                            // Volt2=28 gives temp=30, then Volt1=28, then Volt2=30.
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt2", 0)).apply();
                            sPre.edit().putInt("Volt2", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp2", 0)).apply();
                            sPre.edit().putInt("Temp2", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi2", 0)).apply();
                            sPre.edit().putInt("Psi2", temp).apply();

                            // The picker is dismissed before the confirmation is shown, so only
                            // one dialog is left on screen; the confirmation has no buttons and
                            // closes by back or an outside touch.
                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire btf02
                    btf02.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire btf03
                    btf03.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac4", "");
                            String Mac4 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac4", Mac4).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt4", 0)).apply();
                            sPre.edit().putInt("Volt4", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp4", 0)).apply();
                            sPre.edit().putInt("Temp4", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi4", 0)).apply();
                            sPre.edit().putInt("Psi4", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire btf04
                    btf04.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac2", "");
                            String Mac2 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac2", Mac2).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt2", 0);
                            sPre.edit().putInt("Volt2", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp2", 0);
                            sPre.edit().putInt("Temp2", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi2", 0);
                            sPre.edit().putInt("Psi2", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire btf05
                    btf05.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac2", "");
                            String Mac2 = sPre.getString("Mac4", "");
                            String Mac4 = MacTemp;
                            sPre.edit().putString("Mac2", Mac2).apply();
                            sPre.edit().putString("Mac4", Mac4).apply();

                            int    temp;
                            temp = sPre.getInt("Volt2", 0);
                            sPre.edit().putInt("Volt2", sPre.getInt("Volt4", 0)).apply();
                            sPre.edit().putInt("Volt4", temp).apply();

                            temp = sPre.getInt("Temp2", 0);
                            sPre.edit().putInt("Temp2", sPre.getInt("Temp4", 0)).apply();
                            sPre.edit().putInt("Temp4", temp).apply();

                            temp = sPre.getInt("Psi2", 0);
                            sPre.edit().putInt("Psi2", sPre.getInt("Psi4", 0)).apply();
                            sPre.edit().putInt("Psi4", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire btf06
                    btf06.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac3", "");
                            String Mac3 = sPre.getString("Mac4", "");
                            String Mac4 = MacTemp;
                            sPre.edit().putString("Mac3", Mac3).apply();
                            sPre.edit().putString("Mac4", Mac4).apply();

                            int    temp;
                            temp = sPre.getInt("Volt3", 0);
                            sPre.edit().putInt("Volt3", sPre.getInt("Volt4", 0)).apply();
                            sPre.edit().putInt("Volt4", temp).apply();

                            temp = sPre.getInt("Temp3", 0);
                            sPre.edit().putInt("Temp3", sPre.getInt("Temp4", 0)).apply();
                            sPre.edit().putInt("Temp4", temp).apply();

                            temp = sPre.getInt("Psi3", 0);
                            sPre.edit().putInt("Psi3", sPre.getInt("Psi4", 0)).apply();
                            sPre.edit().putInt("Psi4", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });
                }

                // With two slots there is only one pair, so no picker is shown and the swap
                // happens on the first click; only Mac1 and Mac2 are exchanged here, Volt, Temp
                // and Psi stay in place.
                if (ct.compareTo("Motorcycle") == 0) {
                    String Mac1 = sPre.getString("Mac1", "");
                    String Mac2 = sPre.getString("Mac2", "");
                    sPre.edit().putString("Mac1", Mac2).apply();
                    sPre.edit().putString("Mac2", Mac1).apply();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                    dialog.show();
                }

                if (ct.compareTo("TricycleA") == 0) {
                    // Three buttons for the three pairs of slots 1 to 3: ltria_c01 swaps 1-2,
                    // ltria_c02 swaps 2-3, ltria_c03 swaps 1-3.
                    final AlertDialog show = new AlertDialog.Builder(SetupActivity.this).setView(R.layout.simple_list_item02).show();
                    ImageButton ltria_c01 = show.findViewById(R.id.ltria_c01);
                    ImageButton ltria_c02 = show.findViewById(R.id.ltria_c02);
                    ImageButton ltria_c03 = show.findViewById(R.id.ltria_c03);

                    // Change tire ltria_c01
                    ltria_c01.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac2", "");
                            String Mac2 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac2", Mac2).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt2", 0)).apply();
                            sPre.edit().putInt("Volt2", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp2", 0)).apply();
                            sPre.edit().putInt("Temp2", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi2", 0)).apply();
                            sPre.edit().putInt("Psi2", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire ltria_c02
                    ltria_c02.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac2", "");
                            String Mac2 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac2", Mac2).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt2", 0);
                            sPre.edit().putInt("Volt2", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp2", 0);
                            sPre.edit().putInt("Temp2", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi2", 0);
                            sPre.edit().putInt("Psi2", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire ltria_c03
                    ltria_c03.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });
                }

                if (ct.compareTo("TricycleB") == 0) {
                    // Same three pairs as TricycleA but with a different layout and button order:
                    // ltrib_c01 swaps 1-2, ltrib_c02 swaps 1-3, ltrib_c03 swaps 2-3.
                    final AlertDialog show = new AlertDialog.Builder(SetupActivity.this).setView(R.layout.simple_list_item03).show();
                    ImageButton ltrib_c01 = show.findViewById(R.id.ltrib_c01);
                    ImageButton ltrib_c02 = show.findViewById(R.id.ltrib_c02);
                    ImageButton ltrib_c03 = show.findViewById(R.id.ltrib_c03);

                    // Change tire ltrib_c01
                    ltrib_c01.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac2", "");
                            String Mac2 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac2", Mac2).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt2", 0)).apply();
                            sPre.edit().putInt("Volt2", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp2", 0)).apply();
                            sPre.edit().putInt("Temp2", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi2", 0)).apply();
                            sPre.edit().putInt("Psi2", temp).apply();

                            show.dismiss();

                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire ltrib_c02
                    ltrib_c02.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac1", "");
                            String Mac1 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac1", Mac1).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt1", 0);
                            sPre.edit().putInt("Volt1", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp1", 0);
                            sPre.edit().putInt("Temp1", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi1", 0);
                            sPre.edit().putInt("Psi1", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();

                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });

                    // Change tire ltrib_c03
                    ltrib_c03.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String MacTemp = sPre.getString("Mac2", "");
                            String Mac2 = sPre.getString("Mac3", "");
                            String Mac3 = MacTemp;
                            sPre.edit().putString("Mac2", Mac2).apply();
                            sPre.edit().putString("Mac3", Mac3).apply();

                            int    temp;
                            temp = sPre.getInt("Volt2", 0);
                            sPre.edit().putInt("Volt2", sPre.getInt("Volt3", 0)).apply();
                            sPre.edit().putInt("Volt3", temp).apply();

                            temp = sPre.getInt("Temp2", 0);
                            sPre.edit().putInt("Temp2", sPre.getInt("Temp3", 0)).apply();
                            sPre.edit().putInt("Temp3", temp).apply();

                            temp = sPre.getInt("Psi2", 0);
                            sPre.edit().putInt("Psi2", sPre.getInt("Psi3", 0)).apply();
                            sPre.edit().putInt("Psi3", temp).apply();

                            show.dismiss();

                            AlertDialog.Builder dialog = new AlertDialog.Builder(SetupActivity.this).setMessage(getResources().getString(R.string.tire_change_ok));
                            dialog.show();
                        }
                    });
                }
            }
        });

        // A vehicle type change also wipes all slot data and needs an app restart; see
        // chooseVehicleType.
        tv_p08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseVehicleType();
            }
        });

        tv_m08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseVehicleType();
            }
        });

        // Queues the first fill of the value labels; it runs once onCreate has returned, with
        // every view already bound.
        SendMessage(0);
    }

    /**
     * Reads a number in the current pressure unit, converts it to whole Kpa and stores it under
     * hipsiseek. Empty or non-numeric text makes parseFloat throw; the exception is caught,
     * nothing is saved, and the screen is still refreshed.
     */
    public void editHighPressureLimit() {
        final EditText limitEditText = new EditText(this);
        limitEditText.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Replaces the keyboard class with a numeric keypad that allows a decimal point;
        // parseFloat accepts only '.' as the separator.
        limitEditText.setRawInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);

        AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.pref_hialarmpsi))
                            .setView(limitEditText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Keeps 0 if none of the unit branches below match.
                                    int limit = 0;
                                    try {
                                        float finp = Float.parseFloat(limitEditText.getText().toString());
                                        // psiformat is only ever written as Bar, Psi or Kpa by
                                        // choosePressureUnit, and it defaults to Bar. The
                                        // branches below must use exactly those strings, or
                                        // limit stays 0 and 0 is saved.
                                        String unit = sPre.getString("psiformat", "Bar");
                                        // Bar to Kpa by a factor of 100 with truncation: 2.55
                                        // gives 255. Psi divides by 0.14503774: 30 Psi gives about
                                        // 206.84, stored as 206. Kpa is stored as typed, 220.7
                                        // becomes 220.
                                        if (unit.compareTo("Bar" ) == 0) limit = (int)(finp * 100);
                                        if (unit.compareTo("Psi" ) == 0) limit = (int)(float)(finp / 0.14503774);
                                        if (unit.compareTo("Kpa" ) == 0) limit = (int)(finp);
                                        // updateUI reads this key with a default of 190 when it
                                        // has never been written.
                                        sPre.edit().putInt("hipsiseek", limit).apply();
                                    } catch (Exception e) {e.printStackTrace();}
                                    // Outside the try, so the labels are redrawn even when the
                                    // input could not be parsed.
                                    SendMessage(0);
                                }
                            })
                            .setNegativeButton("CANCEL", null)
                            .create();
        // CANCEL has a null listener, so it only closes the dialog and writes nothing.
        dialog.show();
    }

    /**
     * Same as editHighPressureLimit, for the low pressure limit under lopsiseek.
     */
    public void editLowPressureLimit() {
        final EditText limitEditText = new EditText(this);
        limitEditText.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        limitEditText.setRawInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.pref_loalarmpsi))
                .setView(limitEditText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int limit = 0;
                        try {
                            float finp = Float.parseFloat(limitEditText.getText().toString());
                            // Converted with the same three branches as the high limit; updateUI
                            // reads lopsiseek with a default of 0.
                            String unit = sPre.getString("psiformat", "Bar");
                            if (unit.compareTo("Bar" ) == 0) limit = (int)(finp * 100);
                            if (unit.compareTo("Psi" ) == 0) limit = (int)(float)(finp / 0.14503774);
                            if (unit.compareTo("Kpa" ) == 0) limit = (int)(finp);
                            sPre.edit().putInt("lopsiseek", limit).apply();
                        } catch (Exception e) {e.printStackTrace();}
                        SendMessage(0);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .create();
        dialog.show();
    }

    /**
     * Reads a number in the current temperature unit, converts it to whole °C and stores it under
     * hightempseek; unparsable text is caught like in the pressure dialogs and leaves the stored
     * value unchanged.
     */
    public void editHighTemperatureLimit() {
        final EditText limitEditText = new EditText(this);
        limitEditText.setInputType(EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Unlike the pressure dialogs there is no decimal flag, so the keypad offers whole numbers
        // only.
        limitEditText.setRawInputType(EditorInfo.TYPE_CLASS_NUMBER);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.pref_hialarmtemp))
                .setView(limitEditText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int limit = 0;
                        try {
                            float finp = Float.parseFloat(limitEditText.getText().toString());
                            String unit = sPre.getString("tempformat", "°C");
                            // °C is stored as typed. °F uses 5 × (F − 32) / 9 with truncation: 100
                            // °F gives 37.78, stored as 37.
                            if (unit.compareTo("°C" ) == 0) limit = (int)(finp);
                            if (unit.compareTo("°F" ) == 0) limit = (int)(  5 * (finp - 32)   /  9 );
                            sPre.edit().putInt("hightempseek", limit).apply();
                        } catch (Exception e) {e.printStackTrace();}
                        SendMessage(0);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .create();
        dialog.show();
    }

    /**
     * Only rewrites psiformat; the stored limits keep their Kpa scale and updateUI converts them
     * for display in the new unit.
     */
    public void choosePressureUnit() {
        ArrayAdapter<String> arrayPSI;
        arrayPSI = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayPSI.clear();
        arrayPSI.add("Bar");
        arrayPSI.add("Psi");
        arrayPSI.add("Kpa");
        new AlertDialog.Builder(this)
                .setAdapter(arrayPSI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list index maps to the same strings the edit dialogs and updateUI
                        // compare against; an index outside 0 to 2 writes nothing.
                        switch (which) {
                            case 0:
                                sPre.edit().putString("psiformat", "Bar").apply();
                                break;
                            case 1:
                                sPre.edit().putString("psiformat", "Psi").apply();
                                break;
                            case 2:
                                sPre.edit().putString("psiformat", "Kpa").apply();
                                break;
                        }
                        SendMessage(0);
                    }
                }).show();
    }

    /**
     * Only rewrites tempformat; hightempseek stays in °C and is converted for display.
     */
    public void chooseTemperatureUnit() {
        ArrayAdapter<String> arrayTemp;
        arrayTemp = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayTemp.clear();
        arrayTemp.add("°C");
        arrayTemp.add("°F");
        new AlertDialog.Builder(this)
                .setAdapter(arrayTemp, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index other than 0 selects °F; the list has only two entries.
                        if (which == 0)
                            sPre.edit().putString("tempformat", "°C").apply();
                        else
                            sPre.edit().putString("tempformat", "°F").apply();
                        SendMessage(0);
                    }
                }).show();
    }

    /**
     * Stores the chosen vehicle type, then clears every slot key and alarm flag and blocks the
     * screen until the user exits the app.
     */
    public void chooseVehicleType() {
        ArrayAdapter<String> arrayTemp;
        arrayTemp = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        arrayTemp.clear();
        // The shown labels come from translated resources, but what gets stored below is a fixed
        // key.
        arrayTemp.add(getResources().getString(R.string.Car));
        arrayTemp.add(getResources().getString(R.string.Motorcycle));
        arrayTemp.add(getResources().getString(R.string.Tricycle) + " A");
        arrayTemp.add(getResources().getString(R.string.Tricycle) + " B");
        new AlertDialog.Builder(this)
                .setAdapter(arrayTemp, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each index writes a locale-independent key, the same strings the tv_p07
                        // handler and updateUI compare against, so a language change does not
                        // break those comparisons.
                        switch (which) {
                            case 0:
                                sPre.edit().putString("carformat", "Car").apply();
                                break;
                            case 1:
                                sPre.edit().putString("carformat", "Motorcycle").apply();
                                break;
                            case 2:
                                sPre.edit().putString("carformat", "TricycleA").apply();
                                break;
                            case 3:
                                sPre.edit().putString("carformat", "TricycleB").apply();
                                break;
                        }
                        // Only queued here; updateUI runs after this callback returns, so it sees
                        // the resets below as well.
                        SendMessage(0);

                        // Runs for every pick, including the type already stored, so Mac1 to Mac4
                        // become empty strings and the numeric slot keys become 0.
                        sPre.edit().putString  ("Mac1"  ,"").apply();
                        sPre.edit().putString  ("Mac2"  ,"").apply();
                        sPre.edit().putString  ("Mac3"  ,"").apply();
                        sPre.edit().putString  ("Mac4"  ,"").apply();

                        sPre.edit().putInt ("Volt1" ,  0).apply();
                        sPre.edit().putInt ("Volt2" ,  0).apply();
                        sPre.edit().putInt ("Volt3" ,  0).apply();
                        sPre.edit().putInt ("Volt4" ,  0).apply();

                        sPre.edit().putInt ("Temp1" ,  0).apply();
                        sPre.edit().putInt ("Temp2" ,  0).apply();
                        sPre.edit().putInt ("Temp3" ,  0).apply();
                        sPre.edit().putInt ("Temp4" ,  0).apply();

                        sPre.edit().putInt ("Psi1"  ,  0).apply();
                        sPre.edit().putInt ("Psi2"  ,  0).apply();
                        sPre.edit().putInt ("Psi3"  ,  0).apply();
                        sPre.edit().putInt ("Psi4"  ,  0).apply();

                        // The alarm flags of all four slots are set to false along with the slot
                        // data.
                        sPre.edit().putBoolean ("Alarm1", false).apply();
                        sPre.edit().putBoolean ("Alarm2", false).apply();
                        sPre.edit().putBoolean ("Alarm3", false).apply();
                        sPre.edit().putBoolean ("Alarm4", false).apply();

                        AlertDialog.Builder restartDialog = new AlertDialog.Builder(SetupActivity.this);
                        // setCancelable(false) removes back and outside touch as a way out, so
                        // Exit is the only way to leave this dialog.
                        restartDialog.setCancelable(false)
                                .setMessage(getResources().getString(R.string.NeedRestart))
                                .setNegativeButton(getResources().getString(R.string.Exit),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Posts message 1, which makes mHandler call
                                                // CloseApp on the main thread.
                                                SendMessage(1);
                                            }
                                        });
                        restartDialog.show();
                    }
                }).show();
    }

    /**
     * Builds a fresh Message per call and hands it to mHandler; cmd 0 redraws the labels, cmd 1
     * closes the app, any other value does nothing.
     */
    public void SendMessage(int cmd) {
        Message msg = new Message();
        msg.what = cmd;
        mHandler.sendMessage(msg);
    }

    /**
     * Sends the task to the background and then ends the process itself; System.exit is called
     * after killProcess.
     */
    public void CloseApp() {
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Blocks the calling thread for t milliseconds; an interruption is printed and the sleep ends
     * early.
     */
    public void  delay(int t) { try { Thread.sleep(t); } catch (Exception e) {e.printStackTrace();} }


    /**
     * Reads every displayed setting from preferences and writes it into the m labels; it has no
     * other side effects, so calling it more than once is harmless.
     */
    public void updateUI() {
        tv_m06.setText(sPre.getString("tempformat", "°C" ));
        tv_m05.setText(sPre.getString("psiformat",  "Bar"));
        // If the stored key matches none of the four strings, tv_m08 keeps whatever text it had.
        String ct = sPre.getString("carformat", "Car");
        if (ct.compareTo("Car"       ) == 0) tv_m08.setText(getResources().getString(R.string.Car));
        if (ct.compareTo("Motorcycle") == 0) tv_m08.setText(getResources().getString(R.string.Motorcycle));
        if (ct.compareTo("TricycleA" ) == 0) tv_m08.setText(getResources().getString(R.string.Tricycle) + " A");
        if (ct.compareTo("TricycleB" ) == 0) tv_m08.setText(getResources().getString(R.string.Tricycle) + " B");
        String spf = sPre.getString("psiformat", "Bar");
        String sh;
        // Starts at 0, so an unknown psiformat is shown in Bar.
        int pf = 0;
        if (spf.compareTo("Bar") == 0) pf = 0;
        if (spf.compareTo("Psi") == 0) pf = 1;
        if (spf.compareTo("Kpa") == 0) pf = 2;

        switch (pf) {
            case 0:     // Bar
                // Kpa is divided by 100 for Bar: the default 190 shows as 1.9 Bar. String.format
                // uses the default locale, so the decimal separator can be a comma.
                sh = String.format("%2.1f Bar", sPre.getInt("hipsiseek",190) / 100.0f);
                tv_m02.setText(sh);
                sh = String.format("%2.1f Bar", sPre.getInt("lopsiseek",0) / 100.0f);
                tv_m03.setText(sh);
                break;
            case 1:     // Psi
                // Kpa times 0.14503774 for Psi: 190 gives 27.557, shown as 27.6 Psi.
                sh = String.format("%2.1f Psi", sPre.getInt("hipsiseek",190) * 0.14503774);
                tv_m02.setText(sh);
                sh = String.format("%2.1f Psi", sPre.getInt("lopsiseek",0) * 0.14503774);
                tv_m03.setText(sh);
                break;
            case 2:     // Kpa
                // Stored values are already Kpa, so they are only turned into floats: 190 shows as
                // 190.0 Kpa.
                sh = String.format("%2.1f Kpa", (float)sPre.getInt("hipsiseek", 190));
                tv_m02.setText(sh);
                sh = String.format("%2.1f Kpa", (float)sPre.getInt("lopsiseek", 0));
                tv_m03.setText(sh);
                break;

        }

        // The default string matches neither branch, so with no stored tempformat tf stays 0 and
        // the value is shown in °C.
        String tpf = sPre.getString("tempformat", "Bar");
        int tf = 0;
        if (tpf.compareTo("°C") == 0) tf = 0;
        if (tpf.compareTo("°F") == 0) tf = 1;

        switch (tf) {
            case 0:     // °C
                tv_m04.setText(String.format("%2.1f °C", (float)sPre.getInt("hightempseek", 50)));
                break;
            case 1:     // °F
                // °C to °F as C × 9 / 5 + 32: 37 gives 98.6 °F, the default 50 gives 122.0 °F.
                tv_m04.setText(String.format("%2.1f °F", sPre.getInt("hightempseek", 50) * 9.0f / 5.0f + 32));
                break;
        }
    }
}
