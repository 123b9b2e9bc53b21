package hsl.p2pipcam.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.activity.AlarmNotifytionActivity;
import hsl.p2pipcam.activity.DoorbellNotifytionActivity1;
import hsl.p2pipcam.activity.SmartConnectionActivity;
import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.listener.AlarmNotityListener;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.manager.listener.SwitchListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import devicelayer.P2PLayer;

/**
 * Keeps the app's devices and receives the device layer's callbacks, handing each by userid to the
 * device and the registered listener. A device's alarm opens its alarm or ring screen.
 */
public class DeviceManager implements P2PLayer.Callback
{
	/**
	 * Ring notification id; the alarm and ring screens cancel it.
	 */
	public static final int NOTIFY_ID = 1514;
	private static final String CHANNEL_ID = "alarm";

	public static boolean isBackgroundRunning = false;
	/**
	 * Doorbells whose ring screen is open, by did, with the ring time.
	 */
	public static Map<String, String> doorBellAlarmMap = new ConcurrentHashMap<String, String>();

	private static DeviceManager deviceManager;
	private Context context;
	private List<Device> devices = new CopyOnWriteArrayList<Device>();
	private SwitchListener switchListener;
	private AlarmNotityListener alarmNotityListener;
	private PlayListener playListener;
	private SmartConnectionActivity searchActivity;

	private DeviceManager(Context context)
	{
		this.context = context.getApplicationContext();
		P2PLayer.setCallback(this);
	}

	public static synchronized DeviceManager getDeviceManager(Context context)
	{
		if (deviceManager == null)
		{
			deviceManager = new DeviceManager(context);
		}
		return deviceManager;
	}

	/**
	 * Connects to the device and keeps it, e.g. the "model" a Wi-Fi setup returned.
	 */
	public void addDevice(DeviceModel model)
	{
		devices.add(new Device(model));
	}

	/**
	 * The device with the given id, or null when there is none.
	 */
	public Device getDevice(String did)
	{
		for (Device device : devices)
		{
			if (device.getDeviceModel().getDevID().equals(did))
			{
				return device;
			}
		}
		return null;
	}

	private Device getDevice(long userid)
	{
		for (Device device : devices)
		{
			if (device.getUserid() == userid)
			{
				return device;
			}
		}
		return null;
	}

	public void setSwitchListener(SwitchListener switchListener)
	{
		this.switchListener = switchListener;
	}

	public void setAlarmNotityListener(AlarmNotityListener alarmNotityListener)
	{
		this.alarmNotityListener = alarmNotityListener;
	}

	public void setPlayListener(PlayListener playListener)
	{
		this.playListener = playListener;
	}

	/**
	 * Drops each listener that is still the given closing screen; a newer screen's stays.
	 */
	public void removeListener(Object listener)
	{
		if (switchListener == listener)
		{
			switchListener = null;
		}
		if (alarmNotityListener == listener)
		{
			alarmNotityListener = null;
		}
		if (playListener == listener)
		{
			playListener = null;
		}
	}

	/**
	 * Search records reach the screen's CallBack_SearchDevice until unInitSearchDevice.
	 */
	public void initSearchDevice(SmartConnectionActivity activity)
	{
		searchActivity = activity;
	}

	public void searchDevice()
	{
		P2PLayer.search();
	}

	public void unInitSearchDevice()
	{
		searchActivity = null;
	}

	@Override
	public void onSearchResult(String json)
	{
		SmartConnectionActivity activity = searchActivity;
		if (activity != null)
		{
			activity.CallBack_SearchDevice(json);
		}
	}

	@Override
	public void onVideoFrame(long userid, byte[] yuv420, int width, int height)
	{
		Device device = getDevice(userid);
		if (device != null && device.render != null)
		{
			device.render.writeSample(yuv420, width, height);
		}
	}

	@Override
	public void onVideoData(long userid, byte[] data, int type, int size)
	{
		PlayListener listener = playListener;
		if (listener != null)
		{
			listener.callBackVideoData(userid, data, type, size);
		}
	}

	@Override
	public void onAudioData(long userid, byte[] pcm, int size)
	{
		PlayListener listener = playListener;
		if (listener != null)
		{
			listener.callBackAudioData(userid, pcm, size);
		}
	}

	@Override
	public void onSwitchStatus(long userid, String json)
	{
		SwitchListener listener = switchListener;
		if (listener != null)
		{
			listener.callbackSwitchStatus(userid, json);
		}
	}

	@Override
	public void onSnapshot(long userid, byte[] jpeg)
	{
		Device device = getDevice(userid);
		if (device == null)
		{
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		device.setBitmap(bitmap);
		AlarmNotityListener listener = alarmNotityListener;
		if (listener != null)
		{
			listener.callBack_SnapShot(bitmap);
		}
	}

	/**
	 * Opens the ring screen for a doorbell whose ring screen is not open yet, the alarm screen for
	 * other devices; plays the alarm sound chosen in the settings and posts the ring notification.
	 */
	@Override
	public void onAlarm(long userid, String message)
	{
		Device device = getDevice(userid);
		if (device == null)
		{
			return;
		}
		DeviceModel model = device.getDeviceModel();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Intent intent;
		if (model.getDeviceType() == 4)
		{
			if (doorBellAlarmMap.containsKey(model.getDevID()))
			{
				return;
			}
			doorBellAlarmMap.put(model.getDevID(), time);
			intent = new Intent(context, DoorbellNotifytionActivity1.class);
		}
		else
		{
			intent = new Intent(context, AlarmNotifytionActivity.class);
			intent.putExtra("message", message);
		}
		intent.putExtra("did", model.getDevID());
		intent.putExtra("time", time);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

		int bell = context.getSharedPreferences("AlarmBellSet", Context.MODE_MULTI_PROCESS).getInt("alarm_bell",
				R.raw.sms_received3);
		MediaPlayer player = MediaPlayer.create(context, bell);
		if (player != null)
		{
			player.start();
			player.setOnCompletionListener(MediaPlayer::release);
		}

		NotificationManager notifyManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(model.getDeviceType() == 4 ? R.drawable.index_doorbell : R.drawable.index_icon_ipc)
				.setContentTitle(model.getDevName()).setContentText(message == null ? time : message)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true).build();
		notifyManager.notify(NOTIFY_ID, notification);
	}
}
