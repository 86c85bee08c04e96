/*
 * Shows and saves the app settings: feedback and auto-connect flags, bed selection, remote style,
 * app version and connected device name. Each change goes both into the shared App object and into
 * the "rondure_hump_config" SharedPreferences with commit. onCreateView binds the views and fills
 * them from App, and onActivityCreated attaches the listeners and caches MainActivity. onResume
 * refreshes the views from App and from MainActivity's connection state each time the page shows.
 * The select button and the name editor hand off to MainActivity to search for devices or send a
 * new name.
 */
package com.melderel.rondure_hump.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.CustomToast;

import org.apache.commons.lang.StringUtils;

/**
 * Settings page
 */
public class SettingsFragment extends Fragment {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    private Button btnSelectDevice;

    private CheckBox checkFeedbackOn;
    private CheckBox checkAutoConnectOn;
    /**
     * Hidden in onCreateView. Its text mirrors App's remote style, and a click opens the style
     * picker dialog.
     */
    private TextView remoteStyle;

    /**
     * Editable only on BLE. It shows the connected device's name and, on IME Done, sends a new
     * one.
     */
    private EditText connectedDeviceName;
    private RadioGroup rgSelectBed;

    /**
     * Set in onActivityCreated. The listeners and onResume use it, and both run only after that
     * point.
     */
    private MainActivity mainActivity;

    private App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        btnSelectDevice = (Button) view.findViewById(R.id.button_select_bluetooth_device);
        checkFeedbackOn = (CheckBox) view.findViewById(R.id.check_feedback_on);
        checkAutoConnectOn = (CheckBox) view.findViewById(R.id.check_auto_connect);
        remoteStyle = (TextView) view.findViewById(R.id.remote_style);
        connectedDeviceName = (EditText) view.findViewById(R.id.text_connected_device_name);
        rgSelectBed = (RadioGroup) view.findViewById(R.id.rg_bed);
        globalVariables = (App) getActivity().getApplication();

        // On classic links the name is for display only.
        if (globalVariables.isBle()) {
            connectedDeviceName.setEnabled(true);
        } else {
            connectedDeviceName.setEnabled(false);
        }

        // Switching on a String calls hashCode on it, so a null selection throws
        // NullPointerException. A value matching no label leaves no button checked. No listener is
        // attached yet, so check() here saves nothing.
        switch (globalVariables.getSelectBed()) {
            case "A":
                rgSelectBed.check(R.id.rb_left);
                break;
            case "Both":
                rgSelectBed.check(R.id.rb_both);
                break;
            case "B":
                rgSelectBed.check(R.id.rb_right);
                break;

            default:
                break;
        }

        remoteStyle.setVisibility(View.GONE);

        // These run before onActivityCreated attaches listeners, so they write nothing to
        // preferences.
        checkFeedbackOn.setChecked(globalVariables.isFeedBack());
        checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());

        // A style other than these four leaves the text unchanged. A null style throws
        // NullPointerException at equals.
        if (globalVariables.getRemoteStyle().equals("H")) {
            remoteStyle.setText("H");
        } else if (globalVariables.getRemoteStyle().equals("M1")) {
            remoteStyle.setText("M1");
        } else if (globalVariables.getRemoteStyle().equals("M2")) {
            remoteStyle.setText("M2");
        } else if (globalVariables.getRemoteStyle().equals("M3")) {
            remoteStyle.setText("M3");
        }

        // If the package lookup fails, the view shows "Vunknown".
        String version = "unknown";
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = (TextView) view.findViewById(R.id.text_version);
        tv.setText("V" + version);

        connectedDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled. If not connected, it toasts and clears the
                // field. If connected but the trimmed name is empty, it toasts and restores
                // MainActivity's current name. Otherwise it sends the name. Both early exits
                // return true and skip hiding the cursor.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String deviceName = connectedDeviceName.getText().toString().trim();
                    if (!mainActivity.ismConnected()) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.bt_not_connected, 1000);
                        connectedDeviceName.setText("");

                        return true;
                    } else {
                        if (StringUtils.isEmpty(deviceName)) {
                            CustomToast.showToast(mainActivity.getBaseContext(), R.string.device_name_is_null, 1000);
                            connectedDeviceName.setText(mainActivity.getmDeviceName());

                            return true;
                        } else {
                            mainActivity.sendDeviceName(deviceName);
                            Log.d(TAG, deviceName);
                        }
                    }
                }

                // Reached for every action other than Done, and after a successful send. Returning
                // false lets the editor's default handling go on.
                connectedDeviceName.setCursorVisible(false);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setChecked calls the listener only when the state actually changes. In that case the
        // listener saves the value App already holds.
        checkFeedbackOn.setChecked(globalVariables.isFeedBack());
        checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());

        // Labels matched here are Left, Right and Both; any other value keeps the group's previous
        // check. A change of check fires the group listener, which saves the checked button's
        // text.
        switch (globalVariables.getSelectBed()) {
            case "Left":
                rgSelectBed.check(R.id.rb_left);
                break;
            case "Right":
                rgSelectBed.check(R.id.rb_right);
                break;
            case "Both":
                rgSelectBed.check(R.id.rb_both);
                break;

            default:
                break;
        }

        if (globalVariables.getRemoteStyle().equals("H")) {
            remoteStyle.setText("H");
        } else if (globalVariables.getRemoteStyle().equals("M1")) {
            remoteStyle.setText("M1");
        } else if (globalVariables.getRemoteStyle().equals("M2")) {
            remoteStyle.setText("M2");
        } else if (globalVariables.getRemoteStyle().equals("M3")) {
            remoteStyle.setText("M3");
        }

        // The name is refreshed only while connected, taken from MainActivity for BLE or classic.
        // Otherwise the field keeps whatever text it had.
        if (globalVariables.isBle()) {
            if (mainActivity.ismConnected()) {
                connectedDeviceName.setText(mainActivity.getmDeviceName());
            }
        } else {
            if (mainActivity.getBtConnect()) {
                connectedDeviceName.setText(mainActivity.getmBtName());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener listenr = new ButtonListener();
        btnSelectDevice.setOnTouchListener(listenr);

        CheckedChangeListener checkChangeListener = new CheckedChangeListener();
        checkFeedbackOn.setOnCheckedChangeListener(checkChangeListener);
        checkAutoConnectOn.setOnCheckedChangeListener(checkChangeListener);

        // Stores the checked button's visible label as the bed selection, both in App and under
        // "select_bed". The saved value is whatever text the layout gives that button.
        rgSelectBed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkRadioButton = (RadioButton) rgSelectBed.findViewById(checkedId);
                SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pres.edit();
                String selectedBed = (String) checkRadioButton.getText();
                globalVariables.setSelectBed(selectedBed);

                editor.putString("select_bed", selectedBed);
                // commit writes synchronously before returning.
                editor.commit();
            }
        });

        remoteStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Please select remote style");
                // The array order fixes what the which index maps to, so which 2 selects "M2". The
                // dialog always opens with index 0 marked.
                final String[] choice = {"H", "M1", "M2", "M3"};

                builder.setSingleChoiceItems(choice, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, choice[which]);
                        globalVariables.setRemoteStyle(choice[which]);
                        if (globalVariables.getRemoteStyle().equals("H")) {
                            remoteStyle.setText("H");
                        } else if (globalVariables.getRemoteStyle().equals("M1")) {
                            remoteStyle.setText("M1");
                        } else if (globalVariables.getRemoteStyle().equals("M2")) {
                            remoteStyle.setText("M2");
                        } else if (globalVariables.getRemoteStyle().equals("M3")) {
                            remoteStyle.setText("M3");
                        }

                        // The chosen style is saved under "remoteStyle" before the dialog closes.
                        SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pres.edit();
                        editor.putString("remoteStyle", globalVariables.getRemoteStyle());
                        editor.commit();
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // The listeners above read this only when they fire, so setting it last still works.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Set device name
     */
    public void setDeviceName(String name) {
        // Throws NullPointerException if called before onCreateView has bound the field.
        connectedDeviceName.setText(name);
    }

    /**
     * Button listener
     *
     */
    class ButtonListener implements View.OnTouchListener {
        /**
         * Acts only on UP and opens the BLE or classic search according to isBle. Returning true
         * consumes every event, so the button's own click handling never runs.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.button_select_bluetooth_device:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (globalVariables.isBle()) {
                            mainActivity.goBleSearchActivity();
                        } else {
                            mainActivity.goClassicSearchActivity();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Feedback and auto connect check box listener
     *
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A new editor is opened on each change. commit runs even for ids with no case, which
            // then writes nothing new.
            SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            switch (buttonView.getId()) {
                case R.id.check_feedback_on:
                    globalVariables.setFeedBack(isChecked);
                    editor.putBoolean("isFeedBack", isChecked);
                    break;
                case R.id.check_auto_connect:
                    globalVariables.setAutoConnect(isChecked);
                    editor.putBoolean("isAutoConnect", isChecked);
                    break;
                default:
                    break;
            }
            editor.commit();
        }
    }
}
