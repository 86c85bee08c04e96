/*
 * Lets the user raise or lower the head and foot sections by holding one of four buttons, and
 * shows angles reported by the sensor. Pressing a button copies the last reported angle into a
 * target and starts a runnable that moves the target one degree every 200 ms on a round progress
 * bar. Releasing the button stops the runnable and sends the target to MainActivity as a pulse.
 * updateAngleStatus receives sensor readings, stores them as the starting point for the next hold,
 * picks the bed images and ends a memory move. onCreateView and then onActivityCreated must both
 * run before any touch, because the listeners, mainActivity and the runnable are only set up
 * there.
 */
package com.melderel.rondure_hump.fragment;

import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.Constants;
import com.melderel.rondure_hump.util.RoundProgressBar;

/**
 * 实时角度调整模块
 * , 实时角度调整功能管理
 */
public class AngleFragment extends Fragment {

	public static final String TAG = AngleFragment.class.getSimpleName();
	private Button btnHeadAngleUp;// 头部加角度按钮
	private Button btnHeadAngleDown;// 头部减角度按钮
	private Button btnFootAngleUp;// 脚部加角度按钮
	private Button btnFootAngleDown;// 脚部减角度按钮
	private TextView textHeadAngle;// 头部传感器上传的角度显示
	private TextView textFootAngle;// 脚部传感器上传的角度显示
	private LinearLayout linearLayout;// 屏幕触摸布局
	private ImageView ivBedHead;// 床头图片
	private ImageView ivBedFoot;// 床尾图片
	private ImageView wHead;// 头部旋转图片
	private ImageView wFoot;// 脚部旋转图片
	private RoundProgressBar headProgressBar;// 头部进度
	private RoundProgressBar footProgressBar;// 脚部进度
	private MainActivity mainActivity;// 主界面界面
	// 记忆体角度发送状态控制符
	boolean isMemorySend = false;
	// 主要控制循环切换角度
	private final Handler handler = new Handler();
	App globalVariables;// 全局变量
	private Runnable runnable;// 多线程
	private int memoryHeadAngle;// 发送记忆体头部角度
	private  int memoryFootAngle;// 发送记忆体脚部角度
	/**
	 * Last head angle passed to updateAngleStatus. Each ACTION_DOWN copies it into the target, so
	 * a hold starts from the reported position instead of from the previous target.
	 */
	private  int realHeadAngle;
	private  int realFootAngle;
	// // 目标角度
	private int targetHeadAngle;
	/**
	 * Foot target, kept within 0..32 by the runnable, in the same way the head target is kept
	 * within 0..60.
	 */
	private int targetFootAngle;
	// // 按钮被按下时整个模块所处的状态标记,在调整角度的循环中用于控制操作的角度(即哪个角度加，哪个角度减)
	private int angleStatus;
	// 画屏幕手势,左右滑动
	private GestureDetector gestureDetector;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.
	 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.angle_main, container, false);
		btnHeadAngleUp = (Button) view.findViewById(R.id.btn_head_up);
		btnHeadAngleDown = (Button) view.findViewById(R.id.btn_head_down);
		btnFootAngleUp = (Button) view.findViewById(R.id.btn_foot_up);
		btnFootAngleDown = (Button) view.findViewById(R.id.btn_foot_down);
		textHeadAngle = (TextView) view.findViewById(R.id.text_head_angle);
		textFootAngle = (TextView) view.findViewById(R.id.text_foot_angle);
		linearLayout = (LinearLayout) view.findViewById(R.id.id_angle_page);
		ivBedHead = (ImageView) view.findViewById(R.id.iv_head_bed);
		ivBedFoot = (ImageView) view.findViewById(R.id.iv_leg_bed);
		// 旋转图片
		wHead = (ImageView) view.findViewById(R.id.wheel_head);
		wFoot = (ImageView) view.findViewById(R.id.wheel_leg);
		headProgressBar = (RoundProgressBar) view
				.findViewById(R.id.round_progress_head_angle);
		footProgressBar = (RoundProgressBar) view
				.findViewById(R.id.round_progress_leg_angle);
		// These maxima match the bounds used in the runnable, so a full bar means the target has
		// reached its limit.
		headProgressBar.setMax(60);
		footProgressBar.setMax(32);
		// Bars and wheels stay hidden until a hold or a memory move makes them visible.
		headProgressBar.setVisibility(View.GONE);
		footProgressBar.setVisibility(View.GONE);
		wHead.setVisibility(View.GONE);
		wFoot.setVisibility(View.GONE);
		// Cached here so that ButtonListener can read the feedback, BLE and auto-connect flags on
		// every touch.
		globalVariables = ((App) getActivity().getApplication());
		return view;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 为btnHeadAngleUp,btnHeadAngleDown,btnFootAngleUp,btnFootAngleDown设置触屏监听
		// 当按下抬起或者事件被取消的时候，发送角度命令
		ButtonListener listenr = new ButtonListener();
		// One listener serves all four buttons and tells them apart by view id.
		Button[] buttonArray = { btnHeadAngleUp, btnHeadAngleDown,
				btnFootAngleUp, btnFootAngleDown };
		for (Button button : buttonArray) {
			button.setOnTouchListener(listenr);
		}
		// 获取主ACTIVITY实例
		mainActivity = ((MainActivity) getActivity());
		gestureDetector = new GestureDetector(onGestureListener);
		// 设置监听屏幕手势的监听者
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "gestureDetector onTouch");
				gestureDetector.onTouchEvent(event);
				// Returning true consumes ACTION_DOWN as well, which keeps the layout receiving
				// the rest of the gesture so the detector can recognise a fling.
				return true;
			}
		});
		// 按住按钮时每200毫秒调整一次目标角度
		runnable = new Runnable() {
			public void run() {
				// angleStatus selects the axis and direction: 1 head up, 2 head down, 3 foot up, 4
				// foot down. Any other value changes nothing. At a bound the step is skipped, but
				// the loop keeps running. Example: a head-up hold starting from 20 runs ticks at
				// 0, 200, 400, 600, 800 and 1000 ms, which gives 26 after one second.
				switch (angleStatus) {
				case 1:
					if (60 > targetHeadAngle) {
						targetHeadAngle++;
						headProgressBar.setProgress(targetHeadAngle);
						headProgressBar.setText(targetHeadAngle);
					}
					break;
				case 2:
					if (targetHeadAngle > 0) {
						targetHeadAngle--;
						headProgressBar.setProgress(targetHeadAngle);
						headProgressBar.setText(targetHeadAngle);
					}
					break;
				case 3:
					if (32 > targetFootAngle) {
						targetFootAngle++;
						footProgressBar.setProgress(targetFootAngle);
						footProgressBar.setText(targetFootAngle);
					}
					break;
				case 4:
					if (targetFootAngle > 0) {
						targetFootAngle--;
						footProgressBar.setProgress(targetFootAngle);
						footProgressBar.setText(targetFootAngle);
					}
					break;
				default:
					break;
				}
				// Reschedules itself every time. Only handler.removeCallbacks on ACTION_UP or
				// ACTION_CANCEL ends the loop.
				handler.postDelayed(this, 200);
			}
		};
	}

	// 为btnHeadAngleUp,btnHeadAngleDown,btnFootAngleUp,btnFootAngleDown添加事件监听器
	class ButtonListener implements View.OnTouchListener {
		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.view.View.OnTouchListener#onTouch(android.view.View,android
		 * .view.MotionEvent)
		 */
		public boolean onTouch(View v, MotionEvent event) {
			// A view with id tv_left goes to fragment 1 on release and sends no angle.
			if (v.getId() == R.id.tv_left) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.goToFragment(1);
				}
			} else {
				// Read once per event, so a change in the setting applies from the next touch.
				boolean isFeedBack = globalVariables.isFeedBack();
				// BLE gating applies only when isBle is set. Otherwise every event goes straight
				// to the button switch below.
				if (globalVariables.isBle()) {
					// 只有在BLE连接正常情况下才能操作按钮，如果当前正在发现服务则不能操作
					if (mainActivity.getmBluetoothLeService() == null
							|| !mainActivity.getmBluetoothLeService().isDiscoverying
							|| event.getAction() == MotionEvent.ACTION_UP) {
						// 按下按钮尝试自动连接蓝牙
						if (event.getAction() == MotionEvent.ACTION_DOWN
								&& globalVariables.isAutoConnect()) {
							mainActivity.autoConnectedBluetooth();
						}
						// Without a connection and initialisation the buttons do nothing; only UP
						// and CANCEL get through, so a hold still ends.
						if (!(mainActivity.ismConnected() && mainActivity.isInit())
								&& event.getAction() != MotionEvent.ACTION_UP
								&& event.getAction() != MotionEvent.ACTION_CANCEL) {
							// Shown for each blocked event, including moves during the press.
							// Returning here means no hold starts.
							mainActivity.showRemoteMessage(R.string.str_no_ble);
							return true;
						}
					} else {
						// While service discovery is running, all events but ACTION_UP are
						// consumed without sending anything.
						return true;
					}
				}
				// 根据按钮执行操作
				switch (v.getId()) {
				case R.id.btn_head_up:
					if (event.getAction() == MotionEvent.ACTION_UP
							|| MotionEvent.ACTION_CANCEL == event.getAction()) {
						// On release the moved axis is converted by
						// Constants.headPulseAccordingToAngle. The other argument is the fixed
						// value 0x8000 (32768). CANCEL also sends, so a gesture taken over by a
						// parent still commits the target.
						mainActivity
								.sendPulse(
										Constants
												.headPulseAccordingToAngle(targetHeadAngle),
										Long.parseLong("8000",
												16));
						// Removing the callback stops the loop. Setting angleStatus to 0 makes any
						// tick that still runs change nothing.
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						headProgressBar.setVisibility(View.GONE);
						wHead.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack) {
							mainActivity.vibrate();
						}
						// Posting with a delay of 0 queues the first step at once instead of after
						// 200 ms.
						targetHeadAngle = realHeadAngle;
						headProgressBar.setVisibility(View.VISIBLE);
						wHead.setVisibility(View.VISIBLE);
						angleStatus = 1;
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btn_head_down:
					// Mirrors head up, but sets angleStatus 2 so the runnable decrements the
					// target toward 0.
					if (event.getAction() == MotionEvent.ACTION_UP
							|| MotionEvent.ACTION_CANCEL == event.getAction()) {
						mainActivity
								.sendPulse(
										Constants
												.headPulseAccordingToAngle(targetHeadAngle),
										Long.parseLong("8000",
												16));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						headProgressBar.setVisibility(View.GONE);
						wHead.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack) {
							mainActivity.vibrate();
						}
						targetHeadAngle = realHeadAngle;
						headProgressBar.setVisibility(View.VISIBLE);
						wHead.setVisibility(View.VISIBLE);
						angleStatus = 2;
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btn_foot_up:
					if (event.getAction() == MotionEvent.ACTION_UP
							|| MotionEvent.ACTION_CANCEL == event.getAction()) {
						// For the foot axis the fixed 0x8000 is the first argument and the
						// converted foot pulse is the second, which reverses the head case.
						mainActivity.sendPulse(
								Long.parseLong("8000", 16),
								Constants
										.footPulseAccordingToAngle(targetFootAngle));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						footProgressBar.setVisibility(View.GONE);
						wFoot.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack) {
							mainActivity.vibrate();
						}
						targetFootAngle = realFootAngle;
						footProgressBar.setVisibility(View.VISIBLE);
						wFoot.setVisibility(View.VISIBLE);
						angleStatus = 3;
						handler.postDelayed(runnable, 0);
					}
					break;
				// Mirrors foot up, but sets angleStatus 4 so the runnable decrements the target
				// toward 0.
				case R.id.btn_foot_down:
					if (event.getAction() == MotionEvent.ACTION_UP
							|| MotionEvent.ACTION_CANCEL == event.getAction()) {
						mainActivity.sendPulse(
								Long.parseLong("8000", 16),
								Constants
										.footPulseAccordingToAngle(targetFootAngle));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						footProgressBar.setVisibility(View.GONE);
						wFoot.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack) {
							mainActivity.vibrate();
						}
						targetFootAngle = realFootAngle;
						footProgressBar.setVisibility(View.VISIBLE);
						wFoot.setVisibility(View.VISIBLE);
						angleStatus = 4;
						handler.postDelayed(runnable, 0);
					}
					break;
				}
			}
			// Returning true for every event stops the button's own touch handling from running.
			return true;
		}
	}

	// 处理手势滑动事件
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Uses the sign of the horizontal distance between the start and end of the fling. A
			// distance of exactly 0 switches nothing.
			float x = e2.getX() - e1.getX();
			if (x > 0) {
				doResult(0);
			} else if (x < 0) {
				doResult(1);
			}
			return true;
		}
	};

	/**
	 * 通过手势切换fragment
	 *
	 * @param action
	 */
	public void doResult(int action) {
		// Both recognised directions call goToFragment(0). Any other action value is ignored.
		switch (action) {
		case 0:
			Log.d(TAG, "RIGHT");
			mainActivity.goToFragment(0);
			break;
		case 1:
			Log.d(TAG, "LEFT");
			mainActivity.goToFragment(0);
			break;
		}
	}

	/**
	 * 接收到实时角度更新该页面的角度状态
	 *
	 * @param headAngle
	 * @param footAngle
	 * @param bit0
	 * @param bit1
	 */
	public void updateAngleStatus(int headAngle, int footAngle,
			int bit0, int bit1) {
		// 记录当前头部和脚部的真实角度,以便当按下调节角度按钮的时候使用
		realHeadAngle = headAngle;
		realFootAngle = footAngle;
		// 显示头部和脚部角度
		textHeadAngle.setText(String.valueOf(headAngle) + "\u00b0");
		// The degree sign is appended to the raw reported value, with no clamping or rounding.
		textFootAngle.setText(String.valueOf(footAngle) + "\u00b0");
		// 头部传感器回传的角度
		if (realHeadAngle >= 0 && 5 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_0);
		} else if (5 <= realHeadAngle
				&& 10 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_5);
		} else if (10 <= realHeadAngle
				&& 15 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_10);
		} else if (15 <= realHeadAngle
				&& 20 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_15);
		} else if (20 <= realHeadAngle
				&& 25 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_20);
		} else if (25 <= realHeadAngle
				&& 30 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_25);
		} else if (30 <= realHeadAngle
				&& 35 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_30);
		} else if (35 <= realHeadAngle
				&& 40 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_35);
		} else if (40 <= realHeadAngle
				&& 45 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_40);
		} else if (45 <= realHeadAngle
				&& 50 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_45);
		} else if (50 <= realHeadAngle
				&& 55 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_50);
		} else if (55 <= realHeadAngle
				&& 60 > realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_55);
		} else if (60 == realHeadAngle) {
			ivBedHead.setImageResource(R.drawable.head_angle_60);
		}
		// 脚部传感器回传的角度
		if (realFootAngle >= 0 && 5 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_0);
		} else if (5 <= realFootAngle
				&& 10 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_5);
		} else if (10 <= realFootAngle
				&& 15 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_10);
		} else if (15 <= realFootAngle
				&& 20 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_15);
		} else if (20 <= realFootAngle
				&& 25 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_20);
		} else if (25 <= realFootAngle
				&& 30 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_25);
		} else if (30 <= realFootAngle
				&& 35 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_30);
		} else if (35 <= realFootAngle
				&& 40 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_35);
		} else if (40 <= realFootAngle
				&& 45 > realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_40);
		} else if (45 == realFootAngle) {
			ivBedFoot.setImageResource(R.drawable.foot_angle_45);
		}
		// 如果记忆体角度和当前角度一致则说明命令执行完毕
		if (memoryHeadAngle == realHeadAngle 
				&& memoryFootAngle == realFootAngle && isMemorySend) {
				isMemorySend = false;
				headProgressBar.setVisibility(View.GONE);
				footProgressBar.setVisibility(View.GONE);
				wHead.setVisibility(View.GONE);
				wFoot.setVisibility(View.GONE);
		}
		if (isMemorySend) {
			// While a memory move runs, each bar shows the reported angle as progress and the
			// memory angle as text. For example, head real 30 with memory 45 shows a bar at 30
			// labelled 45.
			headProgressBar.setProgress(realHeadAngle);
			headProgressBar.setText(memoryHeadAngle);
			footProgressBar.setProgress(realFootAngle);
			footProgressBar.setText(memoryFootAngle);

			// bit0 and bit1 both 0 also end the move, even before the angles match. Any other
			// combination keeps the bars and wheels shown.
			if (bit0 == 0 && bit1 == 0) {
				isMemorySend = false;
				headProgressBar.setVisibility(View.GONE);
				footProgressBar.setVisibility(View.GONE);
				wHead.setVisibility(View.GONE);
				wFoot.setVisibility(View.GONE);
			} else {
				headProgressBar.setVisibility(View.VISIBLE);
				footProgressBar.setVisibility(View.VISIBLE);
				wHead.setVisibility(View.VISIBLE);
				wFoot.setVisibility(View.VISIBLE);
			}
		}
	}
}
