/*
 * Shows a full-screen alarm for the camera named by the "did" intent extra, with its time, name,
 * message and last snapshot, and closes at once if the device manager has no such device. Three
 * exits share one handler: a slide opens the device's play screen, while the finish icon and a
 * 30-second timer just close. Each exit cancels the alarm notification. While open, the activity
 * is the manager's alarm listener, so snapshot callbacks reach it and refresh the image through
 * the handler.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.component.SliderRelativeLayout;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;

/**
 * 告警通知页面
 */
public class AlarmNotifytionActivity extends BaseActivity implements OnClickListener, AlarmNotityListener{

	private SliderRelativeLayout slider_layout;
	private TextView timeItem, nameItem;
	private ImageView snapItem,getup_finish_ico,imgView_getup_arrow;
    private AnimationDrawable animArrowDrawable = null;
 
	private Device device;
	private DeviceManager deviceManager;
	
	private String time, message;
	private Bitmap image;
	
	private NotificationManager notifyManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_notifytion_screen);
		initView();
		notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		String did = getIntent().getStringExtra("did");
		time = getIntent().getStringExtra("time");
		message = getIntent().getStringExtra("message");
		
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the null check, so an early finish still goes through onDestroy, which
		// removes the listener again.
		deviceManager.setAlarmNotityListener(this);
		device = deviceManager.getDevice(did);
		if(device == null){
			finish();
			return;
		}
		setValue();
		// Message 1 after 30000 ms is the auto-close timer handled below.
		mHandler.sendEmptyMessageDelayed(1, 30000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed early drops its timer, which would cancel a newer alarm's notification.
		mHandler.removeMessages(1);
		deviceManager.removeListener(this);
	}
	
	private void setValue(){
		
		timeItem.setText(time);
		// Without a cached snapshot the layout's own image stays; a later snapshot callback can
		// still replace it.
		if(device.getBitmap()!=null){
			snapItem.setImageBitmap(device.getBitmap());
		}
		// Types 3 and 1 show the name with the alarm message on a following line; any other type
		// shows only the name and drops the message.
		if(device.getDeviceModel().getDeviceType() == 3){
			String deviceName = device.getDeviceModel().getDevName()+"\n\r"+message;
			nameItem.setText(deviceName);
		}else if(device.getDeviceModel().getDeviceType() == 1){
			String deviceName = device.getDeviceModel().getDevName()+"\n\r"+message;
			nameItem.setText(deviceName);
		}else{
			nameItem.setText(device.getDeviceModel().getDevName());
		}
	}
	

	private void initView() {
		timeItem = (TextView)findViewById(R.id.alarm_date);
		snapItem = (ImageView)findViewById(R.id.image_alarm);
		nameItem = (TextView)findViewById(R.id.device_name);
		slider_layout = (SliderRelativeLayout) findViewById(R.id.slider_layout);
		// The slider gets this activity's handler so it can post to it; message 0 there is the
		// slide-through path.
		slider_layout.setMainHandler(mHandler);
		
		imgView_getup_arrow = (ImageView) findViewById(R.id.getup_arrow);
        // The arrow's background must be an AnimationDrawable for this cast; it is started as a
        // slide hint.
        animArrowDrawable = (AnimationDrawable) imgView_getup_arrow.getBackground();
        animArrowDrawable.start();
        getup_finish_ico = (ImageView) findViewById(R.id.getup_finish_ico);
        getup_finish_ico.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getup_finish_ico:
			// The same notification id is cancelled on every exit: here, the timeout and the
			// slide.
			notifyManager.cancel(DeviceManager.NOTIFY_ID);
			finish();
			 // moveTaskToBack(true) hides the whole task only when the manager's flag says the app
			 // was running in the background.
			 if(DeviceManager.isBackgroundRunning)
			 	moveTaskToBack(true);
			break;
		default:
			break;
		}
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){//报警滑动到设备报警页
				Intent intent;
				// Type 1 devices open WvrDevicePlayActivity1 and all others DevicePlayActivity1;
				// CLEAR_TOP drops any screens above an existing instance.
				if(device.getDeviceModel().getDeviceType() == 1){
					intent=new Intent(AlarmNotifytionActivity.this, WvrDevicePlayActivity1.class);
				}else{
					intent=new Intent(AlarmNotifytionActivity.this, DevicePlayActivity1.class);
				}
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				notifyManager.cancel(DeviceManager.NOTIFY_ID);
				finish();
			}else if(msg.what == 1){//30秒返回到主页
				notifyManager.cancel(DeviceManager.NOTIFY_ID);
				finish();
				 if(DeviceManager.isBackgroundRunning)
				 	moveTaskToBack(true);
			}else if(msg.what == 2){//显示最新抓拍图
				// The null check covers a message 2 that arrives while no snapshot has been
				// stored.
				if(image!=null) snapItem.setImageBitmap(image);
			}
		};
	};

	@Override
	public void callBack_SnapShot(Bitmap image) {
		// The bitmap is kept in a field and the view update is posted as message 2, so the
		// ImageView is touched on the handler's thread.
		this.image = image;
		mHandler.sendEmptyMessage(2);
	}

}
