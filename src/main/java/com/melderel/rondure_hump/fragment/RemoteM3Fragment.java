/*
 * Runs the M3 remote screen, a smaller set of nine bed-control buttons plus a timer icon, with no
 * swipe handling. onCreateView looks up the views, and onActivityCreated then gives every button
 * one shared ButtonListener and stores the hosting MainActivity. The listener checks the
 * connection state and App flags, then maps each button id to a hex key code. That code is either
 * held with setContinueKeyCode until buttonUp or sent once with sendSingleMessage.
 * updateTimerStatus changes the timer icon from a status byte, as on the M2 screen.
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

public class RemoteM3Fragment extends Fragment {
    public static final String TAG = RemoteM3Fragment.class.getSimpleName();
    /**
     * Nine buttons, each bound to the shared listener in onActivityCreated.
     */
    private Button btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnFlat, btnLevel, btnRead, btnReset;
    private ImageView ivTimer;
    /**
     * Set in onActivityCreated and used unchecked by the listener, which assumes touches come only
     * after that call.
     */
    private MainActivity mainActivity;
    /**
     * Application object whose isBle, isFeedBack and isAutoConnect flags are read on each touch.
     */
    App globalVariables;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The M3 layout reuses the M2 view ids, so the switch below matches on the same ids and
        // sends the same codes as the M2 screen.
        View view = inflater.inflate(R.layout.remote_m3_fragment, container, false);
        ivTimer = (ImageView) view.findViewById(R.id.iv_timer);
        btnHeadUp = (Button) view.findViewById(R.id.head_up_m2);
        btnHeadDown = (Button) view.findViewById(R.id.head_down_m2);
        btnFootUp = (Button) view.findViewById(R.id.foot_up_m2);
        btnFootDown = (Button) view.findViewById(R.id.foot_down_m2);
        btnZg = (Button) view.findViewById(R.id.small_zg_m2);
        btnFlat = (Button) view.findViewById(R.id.flat_m2);
        btnLevel = (Button) view.findViewById(R.id.level_m2);
        btnRead = (Button) view.findViewById(R.id.m2_read);
        btnReset = (Button) view.findViewById(R.id.m2_reset);
        // The cast throws ClassCastException if the application class is not App.
        globalVariables = (App) getActivity().getApplication();
        // Hidden until updateTimerStatus receives 1, 2 or 3.
        ivTimer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A single instance handles every button and tells them apart by view id.
        ButtonListener listenr = new ButtonListener();
        btnHeadUp.setOnTouchListener(listenr);
        btnHeadDown.setOnTouchListener(listenr);
        btnZg.setOnTouchListener(listenr);
        btnFlat.setOnTouchListener(listenr);
        btnFootDown.setOnTouchListener(listenr);
        btnFootUp.setOnTouchListener(listenr);
        btnReset.setOnTouchListener(listenr);
        btnLevel.setOnTouchListener(listenr);
        btnRead.setOnTouchListener(listenr);

        mainActivity = (MainActivity) getActivity();
    }


    /**
     * Same contract as the M2 listener. Hold buttons set a continuous bit mask on press and call
     * buttonUp on release or cancel. Level sends a single message on release, and so do zero
     * gravity and flat over BLE. Every event is consumed.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event so every case sees the same feedback setting.
            boolean isFeedBack = globalVariables.isFeedBack();

            // In BLE mode, ACTION_UP and ACTION_CANCEL still pass while disconnected so buttonUp
            // can end a hold.
            if (globalVariables.isBle()) {
                // 连接中屏蔽按钮点击
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying && event.getAction() != MotionEvent.ACTION_UP) return true;
                // Auto-connect is attempted only on ACTION_DOWN, so there is at most one attempt
                // per press.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // A press starts a command only when both ismConnected and isInit are true.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    if (event.getAction() != MotionEvent.ACTION_UP && MotionEvent.ACTION_CANCEL != event.getAction()) {
                        mainActivity.showRemoteMessage(R.string.bltNotConnect);
                        return true;
                    }
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // In the other mode, every action is blocked while getBtConnect is false, release
                // included.
                if (!mainActivity.getBtConnect()) {
                    mainActivity.showRemoteMessage(R.string.bltNotConnect);
                    return true;
                }
            }
            // Unmatched ids fall to default and are still consumed.
            int id = v.getId();
            switch (id) {
                case R.id.m2_read: // M2 read
                    // ACTION_CANCEL is handled like a release so a hold interrupted by the system
                    // still stops.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Long.parseLong with radix 16 turns "00002000" into 0x2000, which is
                        // 8192. The code stays active until buttonUp.
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.head_up_m2: // MR command of "head up" Button down
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Head up and down hold the bits 0x1 and 0x2; foot up and down below hold
                        // 0x4 and 0x8.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.head_down_m2: // MR command of "head down" Button down
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }

                    break;
                case R.id.small_zg_m2: // MR command of "Zero gravity" Button down
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // On a BLE release, the code goes out once and buttonUp is skipped; a BLE
                        // cancel sends nothing and calls buttonUp. Outside BLE, DOWN holds the
                        // code and UP or cancel ends it.
                        if (globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP) {
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                            break;
                        }
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }

                    break;

                case R.id.flat_m2: // M2 flat head & foot
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP) {
                            // Flat mirrors zero gravity: a single message on BLE release, a held
                            // code otherwise.
                            mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                            break;
                        }
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }

                    }
                    break;
                case R.id.level_m2: // M2 level foot
                    // Single-shot in both modes; ACTION_CANCEL is ignored, so a cancelled press
                    // sends nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack) {
                        mainActivity.vibrate();
                    }
                    break;
                case R.id.m2_reset: // Reset
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // This code equals flat's code OR zero gravity's code: 0x08000000 |
                        // 0x00001000 = 0x08001000. It is held in both modes.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }

                    break;
                case R.id.foot_down_m2: // foot down
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }

                    break;
                case R.id.foot_up_m2: // foot up
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }

                    break;
                default:
                    break;
            }
            // Every event is consumed, so the buttons' own click handling never runs.
            return true;
        }
    }

    /*
     * 设置定时器遥控状态
     * @param data
     */
    public void updateTimerStatus(byte data) {
        // 0xFF hides the icon and 1 to 3 choose an image. Other bytes leave the icon unchanged.
        // The cast is required because 0xFF does not fit in a signed byte.
        switch (data) {
            case (byte) 0xFF:
                ivTimer.setVisibility(View.GONE);
                break;
            case 0x01:
                // Visibility is set again because an earlier 0xFF may have hidden the icon.
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.r15_timer_1);
                break;
            case 0x02:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.r15_timer_2);
                break;
            case 0x03:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.r15_timer_3);
                break;
        }
    }
}
