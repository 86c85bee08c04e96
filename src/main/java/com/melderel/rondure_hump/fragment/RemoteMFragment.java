/*
 * Turns touches on the M remote's buttons into hex key codes sent through the hosting
 * MainActivity. onCreateView binds the fifteen buttons and the timer image and hides the timer.
 * onActivityCreated then gives every button one shared ButtonListener and caches the activity. For
 * each touch the listener first checks the link type and connection state from App and
 * MainActivity. It then maps the button to a code: held keys start on DOWN with setContinueKeyCode
 * and stop on UP or CANCEL with buttonUp, while single-shot keys go out once on UP with
 * sendSingleMessage. updateTimerStatus is called from outside to show or hide the timer badge.
 */
package com.melderel.rondure_hump.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;

/**
 * M remote control
 */
public class RemoteMFragment extends Fragment {
    public static final String TAG = RemoteMFragment.class.getSimpleName();

    /**
     * Timer badge. It starts hidden in each new view and only updateTimerStatus changes it.
     */
    private ImageView ivTimer;

    /**
     * Bound in onCreateView. All fifteen get the same touch listener in onActivityCreated.
     */
    private Button btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnFlat, btnLevel,
            btnMasHeadAdd, btnMasFootAdd, btnMasLumbarAdd, btnTv, btnRead, btnLight, btnMusic, btnReset;

    /**
     * Every touch calls into this, so it must be set before the first touch reaches the listener.
     */
    private MainActivity mainActivity;

    /**
     * Read on every touch for the link type (isBle), haptic feedback and auto-connect flags. Set
     * in onCreateView.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_m, container, false);
        ivTimer = (ImageView) view.findViewById(R.id.image_timer_status);
        btnHeadUp = (Button) view.findViewById(R.id.button_head_up_m);
        btnHeadDown = (Button) view.findViewById(R.id.button_head_down_m);
        btnFootUp = (Button) view.findViewById(R.id.button_foot_up_m);
        btnFootDown = (Button) view.findViewById(R.id.button_foot_down_m);
        btnZg = (Button) view.findViewById(R.id.button_zg_m);
        btnFlat = (Button) view.findViewById(R.id.button_flat_m);
        btnLevel = (Button) view.findViewById(R.id.button_level_m);
        btnMasHeadAdd = (Button) view.findViewById(R.id.button_m_mas_head_add);
        btnMasFootAdd = (Button) view.findViewById(R.id.button_m_mas_foot_add);
        btnMasLumbarAdd = (Button) view.findViewById(R.id.button_m_mas_lumbar_add);
        btnTv = (Button) view.findViewById(R.id.button_tv_m);
        btnRead = (Button) view.findViewById(R.id.button_read_m);
        btnMusic = (Button) view.findViewById(R.id.button_music_m);
        btnLight = (Button) view.findViewById(R.id.button_light_m);
        btnReset = (Button) view.findViewById(R.id.button_reset_m);

        // The cast needs the application object to be an App; any other class throws
        // ClassCastException here.
        globalVariables = (App) getActivity().getApplication();

        // The badge stays hidden until updateTimerStatus receives 1, 2 or 3.
        ivTimer.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One instance serves every button; onTouch tells them apart by view id.
        ButtonListener listenr = new ButtonListener();

        // A button left out of this array gets no listener. Each id here has a matching case in
        // ButtonListener.onTouch.
        Button[] listenrButtons = {
                btnHeadUp, btnHeadDown, btnZg, btnFlat, btnFootDown, btnFootUp,
                btnMusic, btnTv, btnRead, btnReset,
                btnMasHeadAdd, btnMasFootAdd, btnMasLumbarAdd,
                btnLight, btnLevel,
        };

        for (Button button : listenrButtons) {
            button.setOnTouchListener(listenr);
        }

        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Update timer status
     */
    public void updateTimerStatus(byte data) {
        // -1 hides the badge, and 1, 2 and 3 show the matching drawable. Any other value, 0
        // included, leaves the badge as it was. For example, data 2 makes the badge visible with
        // flag_time_2.
        switch (data) {
            case -1:
                ivTimer.setVisibility(View.GONE);
                break;
            case 1:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.flag_time_1);
                break;
            case 2:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.flag_time_2);
                break;
            case 3:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.flag_time_3);
                break;
            default:
                break;
        }
    }

    /**
     * M remote control button listener
     *
     */
    class ButtonListener implements View.OnTouchListener {
        /**
         * Returns true on every path, so the view's own touch handling (click, pressed state)
         * never runs. The guard section may end the event early; otherwise the switch acts on it.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event, so a settings change applies from the next event on.
            boolean isFeedBack = globalVariables.isFeedBack();

            if (globalVariables.isBle()) {
                // While a BLE scan is running, every event but UP is swallowed, so a press that
                // began before the scan started still reaches buttonUp.
                if (mainActivity.getmBluetoothLeService() != null
                        && mainActivity.getmBluetoothLeService().isDiscoverying
                        && event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }

                // The connection check below runs straight after this call. A DOWN therefore goes
                // on only if ismConnected and isInit already report true at that point.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                }

                // UP and CANCEL are let through even when disconnected, so they still reach the
                // switch and can end a held key. DOWN and MOVE are stopped and show the message.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        mainActivity.showRemoteMessage(R.string.bt_not_connected);
                        return true;
                    }
                }
            } else {
                // Classic path. There is no scan check, and while getBtConnect is false every
                // action, UP and CANCEL included, shows the message and returns before the switch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (globalVariables.isAutoConnect()) {
                        mainActivity.autoConnectedBluetooth();
                    }
                }

                if (!mainActivity.getBtConnect()) {
                    mainActivity.showRemoteMessage(R.string.bt_not_connected);
                    return true;
                }
            }

            // MOVE events do nothing in any case. Eight keys are held on both link types. Five are
            // held on classic but sent once on UP over BLE. Lumbar and level are sent once on UP
            // on both link types.
            switch (v.getId()) {
                case R.id.button_head_up_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        // Long.parseLong with radix 16 turns "00000001" into 1. Every code here is
                        // a single bit, except reset.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.button_head_down_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                // Over BLE, DOWN only vibrates and UP sends 0x1000 (4096) once, while a BLE CANCEL
                // goes to buttonUp instead. On classic the same code is held from DOWN until UP or
                // CANCEL.
                case R.id.button_zg_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        // ACTION_UP is tested again because the outer test also lets CANCEL in.
                        if (globalVariables.isBle() && MotionEvent.ACTION_UP == event.getAction()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        // Over BLE nothing is held, since the code goes out on UP instead.
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;
                // Held key 0x4 (4).
                case R.id.button_foot_up_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                // Held key 0x8 (8).
                case R.id.button_foot_down_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                // Same BLE/classic split as zg, using 0x08000000 (134217728).
                case R.id.button_flat_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle() && MotionEvent.ACTION_UP == event.getAction()) {
                            mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                // Same split, using 0x800 (2048).
                case R.id.button_m_mas_head_add:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle() && MotionEvent.ACTION_UP == event.getAction()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                // Same split, using 0x400 (1024).
                case R.id.button_m_mas_foot_add:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle() && MotionEvent.ACTION_UP == event.getAction()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                // Sends 0x400000 (4194304) once on UP on either link type. CANCEL matches no
                // branch, so a cancelled touch sends nothing and calls no buttonUp.
                case R.id.button_m_mas_lumbar_add:
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00400000", 16));
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                    }

                    break;
                // Held key 0x8000 (32768).
                case R.id.button_tv_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                    }
                    break;
                // Single-shot like lumbar, sending 0x100 (256) on UP; CANCEL does nothing.
                case R.id.button_level_m:
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                    }
                    break;
                // Held key 0x2000 (8192).
                case R.id.button_read_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                // The code is the bitwise OR of the flat code 0x08000000 and the zg code 0x1000.
                // That is 134217728 + 4096 = 134221824, held from DOWN until UP or CANCEL.
                case R.id.button_reset_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
                // Held key 0x4000 (16384).
                case R.id.button_music_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        mainActivity.buttonUp();
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                // Same BLE/classic split as zg, using 0x20000 (131072).
                case R.id.button_light_m:
                    if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
                        if (globalVariables.isBle() && MotionEvent.ACTION_UP == event.getAction()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (MotionEvent.ACTION_DOWN == event.getAction()) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }

                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
