/*
 * Drives the alarm and doorbell notification screens under Robolectric. A StubDevice raises an
 * alarm, the app starts a screen, and the test rebuilds that screen from the exact intent the app
 * fired, so the did, time and message extras are real. Helpers read views, send touch slides to
 * the slider layouts, and check three things: the next started intent, the notification under id
 * 1514, and the vibrator. The devices come from addDevice and are read back through device(...),
 * both inherited from AppHost.
 */
package hsl.p2pipcam.activity;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hsl.p2pipcam.AppHost;
import hsl.p2pipcam.manager.DeviceManager;

import lorsavo.p2pipcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import devicelayer.StubDevice;

public class AlarmScreensTest extends AppHost
{
	/**
	 * Matches a timestamp with a four-digit year followed by two-digit month, day, hour, minute
	 * and second. In that layout, characters 11 to 15 hold the hours and minutes, and the ring
	 * screen test compares those with its time view.
	 */
	private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	/**
	 * Raising the alarm makes the app start a screen. The intent it started is taken, pointed at
	 * cls and driven through setup. If the alarm started nothing, getNextStartedActivity gives
	 * null and the call fails right there.
	 */
	private <T extends Activity> ActivityController<T> alarm(Class<T> cls, StubDevice stub)
	{
		stub.raiseAlarm("Motion");
		return Robolectric.buildActivity(cls, shadowOf(app).getNextStartedActivity().setClass(app, cls)).setup();
	}

	/**
	 * Moves a slider handle by dx pixels. The first idle lets layout run so the handle has real
	 * bounds, which the width check guards. Then a down at the handle's centre, and a move and an
	 * up at centre plus dx, go to the handle's parent with event times 0, 1 and 2. The last idle
	 * runs whatever the slide posted. For example, dx 20 stays short of the end, while 5000 or
	 * -5000 reaches one end.
	 */
	private static void slide(Activity activity, int handleId, float dx)
	{
		ShadowLooper.idleMainLooper();
		View handle = activity.findViewById(handleId), layout = (View) handle.getParent();
		assertTrue(layout.getWidth() > 0);
		float x = (handle.getLeft() + handle.getRight()) / 2f, y = (handle.getTop() + handle.getBottom()) / 2f;
		int[] actions = { ACTION_DOWN, ACTION_MOVE, ACTION_UP };
		for (int i = 0; i < 3; i++)
		{
			layout.dispatchTouchEvent(obtain(0, i, actions[i], i == 0 ? x : x + dx, y, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(Activity activity, int id)
	{
		// The view must hold a BitmapDrawable. Callers compare the returned bitmap by identity
		// with the device's snapshot.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	private static boolean animating(Activity activity, int id)
	{
		return ((AnimationDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).isRunning();
	}

	/**
	 * True while the notification manager holds a notification under id 1514. Alarm paths expect
	 * it posted while a screen is open and removed once it closes.
	 */
	private boolean notified()
	{
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1514) != null;
	}

	private ShadowVibrator vibrator()
	{
		return shadowOf(app.getSystemService(Vibrator.class));
	}

	/**
	 * Takes the next started intent and checks its target class, its did extra and
	 * FLAG_ACTIVITY_NEW_TASK. It returns the intent so callers can read further extras such as
	 * time and message.
	 */
	private Intent started(Class<?> cls, String did)
	{
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(did, intent.getStringExtra("did"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return intent;
	}

	@Test
	public void alarmShowsTimeNameMessageForTypes1And3AndSnapshots()
	{
		AlarmNotifytionActivity activity = null;
		StubDevice stub = null;
		// Type 0 shows the name alone, while types 1 and 3 add \n\r and the alarm message. Each
		// screen's image must be the very bitmap object the device model holds.
		for (int type : new int[] { 0, 1, 3 })
		{
			stub = addDevice("CAM-" + type, "Cam" + type, type);
			activity = alarm(AlarmNotifytionActivity.class, stub).get();
			assertEquals(activity.getIntent().getStringExtra("time"), text(activity, R.id.alarm_date));
			assertEquals(type == 0 ? "Cam0" : "Cam" + type + "\n\rMotion", text(activity, R.id.device_name));
			assertSame(device("CAM-" + type).getBitmap(), bitmap(activity, R.id.image_alarm));
		}
		// A second alarm arrives while the last screen is still up. After idling, that screen
		// still shows CAM-3's current bitmap.
		stub.raiseAlarm("Motion");
		ShadowLooper.idleMainLooper();
		assertSame(device("CAM-3").getBitmap(), bitmap(activity, R.id.image_alarm));
	}

	@Test
	public void alarmSlideToTheEndOpensTheLiveView()
	{
		for (int type : new int[] { 0, 1 })
		{
			var activity = alarm(AlarmNotifytionActivity.class, addDevice("CAM-" + type, "Cam", type)).get();
			// A 20 pixel slide starts nothing and keeps the screen. The 5000 pixel slide that
			// follows reaches the end.
			slide(activity, R.id.slider_icon, 20);
			assertNull(shadowOf(app).getNextStartedActivity());
			assertFalse(activity.isFinishing());
			slide(activity, R.id.slider_icon, 5000);
			// Type 1 opens WvrDevicePlayActivity1 and type 0 opens DevicePlayActivity1. Either
			// way, opening removes the notification.
			started(type == 1 ? WvrDevicePlayActivity1.class : DevicePlayActivity1.class, "CAM-" + type);
			assertTrue(activity.isFinishing());
			assertFalse(notified());
		}
	}

	@Test
	public void alarmClosesAfter30sByFinishIconOrForAnUnknownDid()
	{
		StubDevice stub = addDevice("CAM-1", "Cam", 0);
		var timed = alarm(AlarmNotifytionActivity.class, stub).get();
		// At 29 s the screen and its notification are still up. One more second reaches the 30 s
		// limit, which finishes the screen and removes the notification.
		ShadowLooper.idleMainLooper(29000);
		assertFalse(timed.isFinishing());
		assertTrue(notified());
		ShadowLooper.idleMainLooper(1000);
		assertTrue(timed.isFinishing());
		assertFalse(notified());

		// The same stub alarms again to open a second screen. Tapping the finish icon closes it at
		// once.
		var tapped = alarm(AlarmNotifytionActivity.class, stub).get();
		assertTrue(notified());
		tapped.findViewById(R.id.getup_finish_ico).performClick();
		assertTrue(tapped.isFinishing());
		assertFalse(notified());

		// A did that no device has makes the screen finish during setup.
		assertTrue(Robolectric.buildActivity(AlarmNotifytionActivity.class,
				new Intent(app, AlarmNotifytionActivity.class).putExtra("did", "NONE")).setup().get().isFinishing());
	}

	@Test
	public void ringShowsNameTimeSnapshotAndAnimation()
	{
		var activity = alarm(DoorbellNotifytionActivity.class, addDevice("BELL", "Door", 4)).get();
		assertEquals("Door", text(activity, R.id.name_item));
		// The time view shows only hours and minutes, which are characters 11 to 15 of the time
		// extra.
		assertEquals(activity.getIntent().getStringExtra("time").substring(11, 16), text(activity, R.id.time_item));
		assertSame(device("BELL").getBitmap(), bitmap(activity, R.id.snap_image_item));
		assertTrue(animating(activity, R.id.door_slider_icon));
	}

	@Test
	public void ringOpenAndCloseVibrate()
	{
		StubDevice bell = addDevice("BELL", "Door", 4);
		var opened = alarm(DoorbellNotifytionActivity.class, bell);
		opened.get().findViewById(R.id.open_doorbell_item).performClick();
		started(DoorbellPlayActivity.class, "BELL");
		assertTrue(opened.get().isFinishing());
		assertFalse(notified());
		assertTrue(vibrator().isVibrating());
		// The first screen is destroyed before the next alarm, because a ring screen that is still
		// alive keeps a new one from opening, as the last test shows.
		opened.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1000);

		var closed = alarm(DoorbellNotifytionActivity.class, bell);
		closed.get().findViewById(R.id.close_doorbell_item).performClick();
		assertTrue(closed.get().isFinishing());
		assertFalse(notified());
		assertTrue(vibrator().isVibrating());
		closed.pause().stop().destroy();
		// Once the ring screen is destroyed, BELL is gone from DeviceManager.doorBellAlarmMap.
		assertFalse(DeviceManager.doorBellAlarmMap.containsKey("BELL"));
	}

	@Test
	public void ringSlidesOpenAndCloseWithoutVibrating()
	{
		StubDevice bell = addDevice("BELL", "Door", 4);
		var right = alarm(DoorbellNotifytionActivity.class, bell);
		// Sliding right to the end opens the doorbell's live view, just as the open button does.
		slide(right.get(), R.id.door_slider_icon, 5000);
		started(DoorbellPlayActivity.class, "BELL");
		assertTrue(right.get().isFinishing());
		right.pause().stop().destroy();

		var left = alarm(DoorbellNotifytionActivity.class, bell);
		// Sliding left to the end only closes the screen. Zero vibrator milliseconds shows that
		// neither slide vibrated, unlike the buttons.
		slide(left.get(), R.id.door_slider_icon, -5000);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(left.get().isFinishing());
		assertFalse(notified());
		assertEquals(0, vibrator().getMilliseconds());
	}

	@Test
	public void ring1ShowsAnimationsAndClosesAfter30s()
	{
		var activity = alarm(DoorbellNotifytionActivity1.class, addDevice("BELL", "Door", 4)).get();
		assertEquals("Door", text(activity, R.id.title_item));
		assertSame(device("BELL").getBitmap(), bitmap(activity, R.id.snap_image_item));
		for (int id : new int[] { R.id.door_slider_icon, R.id.left_item, R.id.right_item })
		{
			assertTrue(animating(activity, id));
		}
		// Same 30 s limit as the alarm screen: still open at 29 s, finished at 30 s, with the
		// notification removed.
		ShadowLooper.idleMainLooper(29000);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1000);
		assertTrue(activity.isFinishing());
		assertFalse(notified());
	}

	@Test
	public void alarmsOpenTheirScreensOneRingScreenAtATime()
	{
		StubDevice bell = addDevice("BELL", "Door", 4);
		// A doorbell alarm without a message opens DoorbellNotifytionActivity1, marks BELL in
		// doorBellAlarmMap and posts the notification.
		bell.raiseAlarm(null);
		Intent ring = started(DoorbellNotifytionActivity1.class, "BELL");
		assertTrue(ring.getStringExtra("time").matches(TIME));
		assertTrue(DeviceManager.doorBellAlarmMap.containsKey("BELL"));
		assertTrue(notified());
		var screen = Robolectric.buildActivity(DoorbellNotifytionActivity1.class, ring).setup();
		// While that screen is alive, a further ring starts nothing. After the screen is
		// destroyed, the next ring opens one again.
		bell.raiseAlarm(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		screen.pause().stop().destroy();
		bell.raiseAlarm(null);
		started(DoorbellNotifytionActivity1.class, "BELL");

		// A camera alarm opens AlarmNotifytionActivity instead and also passes its message as an
		// extra.
		addDevice("CAM-1", "Cam", 0).raiseAlarm("Motion");
		Intent alarm = started(AlarmNotifytionActivity.class, "CAM-1");
		assertTrue(alarm.getStringExtra("time").matches(TIME));
		assertEquals("Motion", alarm.getStringExtra("message"));
	}
}
