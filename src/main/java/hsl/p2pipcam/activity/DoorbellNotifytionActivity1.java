/*
 * Full-screen alert for a ringing doorbell in a second layout, showing the device name as title,
 * the device's last snapshot, a ring animation and two side animations. It registers with
 * DeviceManager as the alarm listener for snapshot callbacks and removes itself in onDestroy.
 * Opening starts DoorbellPlayActivity for the same device and closing cancels the ring
 * notification, either from the buttons in onClick or from handler messages 0 and 1. Message 3,
 * posted once when the screen is created, closes the screen the same way message 1 does.
 */
package hsl.p2pipcam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.component.MySliderRelativeLayout;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoorbellNotifytionActivity1 extends BaseActivity implements
		AlarmNotityListener, View.OnClickListener {

	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private SimpleDateFormat format1 = new SimpleDateFormat("HH:mm");
	private Device device;
	private DeviceManager deviceManager;
	private ImageView openItem, closeItem, ringItem;
	private ImageView leftItem, rightItem;
	private AnimationDrawable leftAnimationDrawable, rightAnimationDrawable;
	private NotificationManager notifyManager;
	private Date date;
	private String time;
	private ImageView snap_image_item;
	private Bitmap image;
	private MySliderRelativeLayout slider_layout;

	private TextView title_item;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen1);
		notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmNotityListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// The "time" extra must be present, since toString is called on it directly, and "did"
		// must name a known device because initView reads device without a check.
		time = getIntent().getStringExtra("time").toString();
		initDate();
		initView();
		// close the notification screen automatically after 30 seconds
		handler.sendEmptyMessageDelayed(3, 30 * 1000);
	}

	/**
	 * Rewrites time from "yyyy-MM-dd HH:mm:ss" to "HH:mm", so 14:05:30 becomes 14:05; on a parse
	 * error the field keeps the incoming string.
	 */
	private void initDate() {
		try {
			date = format.parse(time);
			time = format1.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		title_item = (TextView) findViewById(R.id.title_item);
		title_item.setText(device.getDeviceModel().getDevName());
		slider_layout = (MySliderRelativeLayout) findViewById(R.id.door_slider_layout);
		slider_layout.setMainHandler(handler);
		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		// The stored snapshot is shown first; callBack_SnapShot can replace it with a newer one.
		if (device.getBitmap() != null) {
			snap_image_item.setImageBitmap(device.getBitmap());
		}
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		startAnimation();
		leftItem = (ImageView) findViewById(R.id.left_item);
		rightItem = (ImageView) findViewById(R.id.right_item);
		startLeftAnimation();
		startRightAnimation();
		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this device's entry from the shared doorBellAlarmMap whichever path closed the
		// screen.
		DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		// A screen closed early drops its 30 second timer.
		handler.removeMessages(3);
		deviceManager.removeListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.open_doorbell_item) {
			Intent intent = new Intent(DoorbellNotifytionActivity1.this,
					DoorbellPlayActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			// With CLEAR_TOP, an existing DoorbellPlayActivity in the task has the activities
			// above it closed rather than a new copy being stacked over them.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// The ring notification was posted under DeviceManager.NOTIFY_ID, so cancelling that id
			// takes it out of the tray.
			notifyManager.cancel(DeviceManager.NOTIFY_ID);
			virbate();
			finish();
		} else if (id == R.id.close_doorbell_item) {
			virbate();
			notifyManager.cancel(DeviceManager.NOTIFY_ID);
			finish();
			// When DeviceManager.isBackgroundRunning is set, moveTaskToBack(true) sends the whole
			// task behind other apps instead of revealing the app's previous screen.
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
		}
	}

	private void startAnimation() {
		// Uses ring_alarm_anim rather than the other alert's ring_anim; this cast and the two
		// below require each resource to be an animation drawable.
		ringItem.setImageResource(R.drawable.ring_alarm_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	private void startLeftAnimation() {
		leftItem.setImageResource(R.drawable.left_anim);
		leftAnimationDrawable = (AnimationDrawable) leftItem.getDrawable();
		leftAnimationDrawable.start();
	}

	private void startRightAnimation() {
		rightItem.setImageResource(R.drawable.right_anim);
		rightAnimationDrawable = (AnimationDrawable) rightItem.getDrawable();
		rightAnimationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		// The callback only stores the bitmap and posts message 2, so the handler, created on the
		// main thread with the activity, sets the image there whatever thread made the callback.
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages 0 and 1 match the open and close buttons but skip the vibration.
			if (msg.what == 0) {
				Intent intent = new Intent(DoorbellNotifytionActivity1.this,
						DoorbellPlayActivity.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(DeviceManager.NOTIFY_ID);
				finish();
			} else if (msg.what == 1) {
				notifyManager.cancel(DeviceManager.NOTIFY_ID);
				finish();
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				if (image != null) {
					snap_image_item.setImageBitmap(image);
				}
			} else if (msg.what == 3) {
				notifyManager.cancel(DeviceManager.NOTIFY_ID);
				finish();
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			}
		}
	};

	/**
	 * Vibrates for 200 milliseconds as feedback for the open and close buttons.
	 */
	private void virbate() {
		Vibrator vibrator = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
