/*
 * Runs the M2 remote screen: a timer icon and fifteen buttons whose presses become bed commands
 * sent through the hosting MainActivity. onCreateView inflates the layout and looks up the views,
 * and onActivityCreated then attaches one shared ButtonListener to every button and a
 * GestureDetector to the root layout, so the lookups must come first. Each touch is checked
 * against the connection state and the flags in the App object. The button id then picks a hex key
 * code, which is either held with setContinueKeyCode until buttonUp or sent once with
 * sendSingleMessage. Horizontal flings on the layout go to doResult, and updateTimerStatus turns a
 * status byte into the timer icon's state.
 */
package com.melderel.rondure_hump.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;

public class RemoteM2Fragment extends Fragment {
    /**
     * Simple class name, used as the log tag in the layout touch listener and in doResult.
     */
    public static final String TAG = RemoteM2Fragment.class.getSimpleName();
    private ImageView ivTimer;
    private Button btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnFlat, btnLevel, btnMasHeadAdd, btnMasFootAdd,
            btnAntiSnore, btnTv, btnRead, btnTiltDown, btnTiltUp, btnReset;
    /**
     * Assigned in onActivityCreated, so it is null until then; the touch handlers dereference it
     * without a check and rely on touches arriving only after that callback.
     */
    private MainActivity mainActivity;
    private LinearLayout linearLayout;
    /**
     * Fed every touch the root layout receives, and reports flings to onGestureListener.
     */
    private GestureDetector gestureDetector;

    /**
     * Application object, cast in onCreateView; its isBle, isFeedBack and isAutoConnect flags are
     * read again on every touch, so a changed setting takes effect on the next event.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.remote_m2_fragment, container, false);
        ivTimer = (ImageView) view.findViewById(R.id.iv_timer);
        btnHeadUp = (Button) view.findViewById(R.id.head_up_m2);
        btnHeadDown = (Button) view.findViewById(R.id.head_down_m2);
        btnFootUp = (Button) view.findViewById(R.id.foot_up_m2);
        btnFootDown = (Button) view.findViewById(R.id.foot_down_m2);
        btnZg = (Button) view.findViewById(R.id.small_zg_m2);
        btnFlat = (Button) view.findViewById(R.id.flat_m2);
        btnLevel = (Button) view.findViewById(R.id.level_m2);
        btnMasHeadAdd = (Button) view.findViewById(R.id.m2_head_add);
        btnMasFootAdd = (Button) view.findViewById(R.id.m2_foot_add);
        btnAntiSnore = (Button) view.findViewById(R.id.anti_snore);
        btnTv = (Button) view.findViewById(R.id.m2_tv);
        btnRead = (Button) view.findViewById(R.id.m2_read);
        btnTiltDown = (Button) view.findViewById(R.id.tilt_down);
        btnTiltUp = (Button) view.findViewById(R.id.tilt_up);
        btnReset = (Button) view.findViewById(R.id.m2_reset);
        linearLayout = (LinearLayout) view.findViewById(R.id.remote_m2_linearlayout);

        // The cast throws ClassCastException if the application class is not App.
        globalVariables = (App) getActivity().getApplication();
        // The icon starts hidden and only appears once updateTimerStatus receives 1, 2 or 3.
        ivTimer.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // One instance serves all fifteen buttons and tells them apart by view id inside onTouch.
        ButtonListener listenr = new ButtonListener();
        btnHeadUp.setOnTouchListener(listenr);
        btnHeadDown.setOnTouchListener(listenr);
        btnZg.setOnTouchListener(listenr);
        btnFlat.setOnTouchListener(listenr);
        btnFootDown.setOnTouchListener(listenr);
        btnFootUp.setOnTouchListener(listenr);
        btnTv.setOnTouchListener(listenr);
        btnTiltDown.setOnTouchListener(listenr);
        btnRead.setOnTouchListener(listenr);
        btnReset.setOnTouchListener(listenr);
        btnMasHeadAdd.setOnTouchListener(listenr);
        btnMasFootAdd.setOnTouchListener(listenr);
        btnAntiSnore.setOnTouchListener(listenr);
        btnTiltUp.setOnTouchListener(listenr);
        btnLevel.setOnTouchListener(listenr);

        mainActivity = (MainActivity) getActivity();
        // onGestureListener is a field initializer, so it is already set by the time this runs.
        gestureDetector = new GestureDetector(onGestureListener);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(event);
                // Returning true claims the gesture, so the layout keeps receiving the later MOVE
                // and UP events; if DOWN were not consumed, no further events would arrive and
                // onFling could never fire.
                return true;
            }
        });
    }

    /**
     * Shared touch handler. Hold-to-run buttons set a continuous key code on ACTION_DOWN and call
     * buttonUp on ACTION_UP or ACTION_CANCEL. One-shot buttons send a single message on
     * release instead. Returning true consumes every event, so the buttons never see their own
     * click handling.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event so every case below sees the same feedback setting.
            boolean isFeedBack = globalVariables.isFeedBack();

            // In BLE mode, a release or cancel still gets through while disconnected. That lets a
            // hold that began before the link dropped still reach buttonUp. In the other mode,
            // every action is blocked while disconnected.
            if (globalVariables.isBle()) {
                // 连接中屏蔽按钮点击
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying && event.getAction() != MotionEvent.ACTION_UP) return true;
                // Auto-connect is tried only on ACTION_DOWN, so one press makes at most one
                // attempt. The connection check below still runs on that same event.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // Both ismConnected and isInit must be true before any press starts a command.
                if (!mainActivity.ismConnected() || !mainActivity.isInit()) {
                    // Only actions other than UP and ACTION_CANCEL are blocked here, so a
                    // cancelled hold while disconnected still calls buttonUp.
                    if (event.getAction() != MotionEvent.ACTION_UP && MotionEvent.ACTION_CANCEL != event.getAction()) {
                        mainActivity.showRemoteMessage(R.string.bltNotConnect);
                        return true;
                    }
                }
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                // In this mode getBtConnect gates every action, release included, and each blocked
                // event shows the not-connected message.
                if (!mainActivity.getBtConnect()) {
                    mainActivity.showRemoteMessage(R.string.bltNotConnect);
                    return true;
                }
            }
            // The id selects the command. Ids with no case fall to default, and the event is still
            // consumed.
            int id = v.getId();
            switch (id) {
                case R.id.m2_tv: // M2 tv
                    // Treating ACTION_CANCEL like a release stops the motion when the system takes
                    // the gesture away, for example when a parent intercepts it.
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Long.parseLong with radix 16 turns the eight hex digits into a long, for
                        // example "00004000" to 0x4000, which is 16384. The code stays active
                        // until buttonUp runs on release.
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }

                    break;
                case R.id.m2_read: // M2 read
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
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
                        // Over BLE this button acts once: DOWN only vibrates, and UP sends the
                        // code as a single message. A BLE cancel sends nothing and reaches
                        // buttonUp instead. In the other mode, DOWN holds the code and either UP
                        // or cancel ends it.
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
                        // Same split as zero gravity: a single message on BLE release, and a held
                        // code otherwise.
                        if (globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP) {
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
                    // Level is single-shot in both modes and ignores ACTION_CANCEL, so a press the
                    // system cancels sends nothing and calls no buttonUp.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack) {
                        mainActivity.vibrate();
                    }
                    break;
                case R.id.m2_head_add: // M2 head massage
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // The two massage buttons follow the zero gravity pattern, with their own
                        // codes 0x800 and 0x400.
                        if (globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                            break;
                        }
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                case R.id.m2_foot_add: // M2 foot massage
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                            break;
                        }
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }

                    }
                    break;
                case R.id.anti_snore: // ANTI snore
                    // Anti-snore works like level: it sends on release only, in both modes, and
                    // does nothing on cancel.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mainActivity.sendSingleMessage(Long.parseLong("00008000", 16));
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
                        // This code is the bitwise OR of flat's and zero gravity's codes:
                        // 0x08000000 | 0x00001000 = 0x08001000. Unlike those two, it is held in
                        // both modes.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }

                    break;
                case R.id.tilt_up: // Tilt UP
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // The tilt pair are hold buttons with the single bits 0x10 for up and 0x20
                        // for down.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                    }

                    break;

                case R.id.tilt_down: // Tilt down
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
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
                        // Foot down holds 0x8 and foot up holds 0x4; head up and down use 0x1 and
                        // 0x2.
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
            // Consuming every event keeps the Button from running its own click and pressed-state
            // handling.
            return true;
        }
    }

    /**
     * Only onFling is overridden. GestureDetector calls it on release only when the lift-off speed
     * exceeds the system's minimum fling velocity, so slow drags do nothing.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the horizontal change decides the direction. For example, starting at x=100 and
            // ending at x=300 gives 200, which is positive and calls doResult(0). A difference of
            // exactly 0 calls nothing.
            float x = e2.getX() - e1.getX();// 滑动的距离

            if (x > 0) {
                doResult(0);// 向右滑动
            }
            // 向左移动
            else if (x < 0) {
                doResult(1);// 向左滑动
            }
            // The return value signals that the fling was handled.
            return true;
        }

    };

    /*
     * 手势结果
     *
     * @param action 0 向右滑动,1向左滑动
     */
    public void doResult(int action) {

        // Both directions lead to the same screen, goToFragment(7), and only in BLE mode. In the
        // other mode a swipe is just logged, and any other action value does nothing.
        switch (action) {
            case 0:
                Log.d(TAG, "RIGHT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(7);
                }
                break;
            case 1:
                Log.d(TAG, "LEFT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(7);
                }
                break;
        }

    }

    /**
     * 设置定时器遥控状态
     *
     * @param data
     */
    public void updateTimerStatus(byte data) {
        // 0xFF hides the icon and 1 to 3 pick the matching image. Any other byte leaves the icon
        // as it is. The (byte) cast is needed because 0xFF is out of range for a signed byte
        // without it.
        switch (data) {
            case (byte) 0xFF:
                ivTimer.setVisibility(View.GONE);
                break;
            case 0x01:
                // Visibility is set again in each numbered case because an earlier 0xFF may have
                // hidden the icon.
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
