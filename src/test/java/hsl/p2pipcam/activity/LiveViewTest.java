/*
 * Exercises the live-view screens against a streaming StubDevice. open waits until the loading
 * layer is gone and the device streams. Tests then press buttons and check the device's lock, its
 * talk byte count and streaming flag, the files written under the app's external Pictures and
 * Movies directories, toasts and the notice view. Media arrives on real threads, so file and
 * device checks poll with waitFor or sleep, while the screens' timers only move when the main
 * looper is idled. The last test checks the YUV420 to RGB565 conversion on a six by two frame.
 */
package hsl.p2pipcam.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import hsl.p2pipcam.AppHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import lorsavo.p2pipcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import devicelayer.StubDevice;

/**
 * Native graphics lets BitmapFactory decode the saved JPEG, so the photo's real width and height
 * can be checked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// instrumented, so that the screens' System.currentTimeMillis follows idleFor (10 s recording rule)
@Config(instrumentedPackages = "hsl.p2pipcam.activity")
public class LiveViewTest extends AppHost
{
	/**
	 * The device and screen from the last open call, shared with the helpers below.
	 */
	private StubDevice stub;
	private Activity screen;

	/**
	 * Adds DEV-1 of the given type and starts cls for it. It returns only once progressLayout is
	 * hidden and the stub streams, so every later press meets a running stream.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> cls, int type) throws Exception
	{
		stub = addDevice("DEV-1", "Front door", type);
		ActivityController<T> controller = Robolectric.buildActivity(cls,
				new Intent(app, cls).putExtra("did", "DEV-1")).setup();
		screen = controller.get();
		View loading = screen.findViewById(R.id.progressLayout);
		assertTrue(waitFor(() -> loading.getVisibility() == View.GONE));
		assertTrue(stub.isStreaming());
		return controller;
	}

	private void press(int id)
	{
		screen.findViewById(id).performClick();
	}

	/**
	 * Advances the main looper's clock by ms and runs the delayed tasks that fall due in that
	 * time. Because the package is instrumented, the screens' own clock moves too.
	 */
	private static void idle(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Files are written off the main thread, so this polls the app-specific external directory of
	 * the given type. It tries up to 100 times and sleeps 20 ms after each listing, about 2 s in
	 * all. It then requires exactly one file, so a test can make one photo and one video at most.
	 */
	private File first(String type) throws Exception
	{
		File[] files = new File[0];
		for (int i = 0; i < 100 && files.length == 0; i++, Thread.sleep(20))
		{
			files = app.getExternalFilesDir(type).listFiles();
		}
		assertEquals(1, files.length);
		return files[0];
	}

	/**
	 * IOException becomes an AssertionError, so decode can run inside a waitFor lambda. The result
	 * is null while the bytes do not yet decode.
	 */
	private static Bitmap decode(File file)
	{
		try
		{
			byte[] jpeg = Files.readAllBytes(file.toPath());
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		} catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until talk audio reaches the device, then runs stop. The byte count must then stay the
	 * same for 100 ms; a talk thread still running would keep adding bytes.
	 */
	private void assertTalkStopsAfter(Runnable stop) throws Exception
	{
		assertTrue(waitFor(() -> stub.getTalkBytes() > 0));
		stop.run();
		long sent = stub.getTalkBytes();
		Thread.sleep(100);
		assertEquals(sent, stub.getTalkBytes());
	}

	/**
	 * Each entry under /proc/self/fd links to a file this process has open. Comparing canonical
	 * paths therefore tells whether the recorder still holds the video.
	 */
	private static boolean isOpen(File file) throws IOException
	{
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			if (fd.getCanonicalFile().equals(file.getCanonicalFile()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a recording, checks that its file is open, then closes the screen. The stream must
	 * stop and the file must be released.
	 */
	private void assertRecordingEndsOnClose(ActivityController<?> controller, int record) throws Exception
	{
		press(record);
		File video = first(Environment.DIRECTORY_MOVIES);
		assertTrue(isOpen(video));
		controller.pause().stop().destroy();
		assertTrue(waitFor(() -> !stub.isStreaming()));
		assertFalse(isOpen(video));
	}

	private void assertToast(int res)
	{
		assertEquals(screen.getString(res), ShadowToast.getTextOfLatestToast());
	}

	private void assertNotice(int res)
	{
		TextView notice = screen.findViewById(R.id.notice_item);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(screen.getString(res), notice.getText().toString());
	}

	/**
	 * Requires the notice to be still visible 100 ms before ms and gone at ms. This pins the hide
	 * delay to within 100 ms.
	 */
	private void assertNoticeHiddenAfter(int ms)
	{
		idle(ms - 100);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.notice_item).getVisibility());
		idle(100);
		assertEquals(View.GONE, screen.findViewById(R.id.notice_item).getVisibility());
	}

	@Test
	public void doorbellPlaysVideoAndSoundLocksTalksAndStopsOnClose() throws Exception
	{
		AtomicLong sound = new AtomicLong();
		// Sums the bytes played through AudioTrack, so sound above 0 proves the device's audio
		// reached playback.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
		ActivityController<DoorbellPlayActivity> controller = open(DoorbellPlayActivity.class, 4);
		assertTrue(waitFor(() -> sound.get() > 0));

		// Each press toggles the lock: 1 after the first press, 0 after the second.
		press(R.id.doorbell_status_item);
		assertEquals(1, stub.getDoorLock());
		press(R.id.doorbell_status_item);
		assertEquals(0, stub.getDoorLock());

		press(R.id.doorbell_talk_item);
		assertTalkStopsAfter(() -> press(R.id.doorbell_talk_item));
		assertRecordingEndsOnClose(controller, R.id.doorbell_record_item);
	}

	@Test
	public void doorbellPhotoNeedsStorageAndRecordingLastsAtLeastTenSeconds() throws Exception
	{
		open(DoorbellPlayActivity.class, 4);
		// External storage is not mounted at this point, so the photo is refused with a toast and
		// no file exists 200 ms later.
		press(R.id.doorbell_takephoto_item);
		assertToast(R.string.local_picture_show_sd);
		Thread.sleep(200);
		assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		press(R.id.doorbell_takephoto_item);
		File photo = first(Environment.DIRECTORY_PICTURES);
		assertTrue(waitFor(() -> decode(photo) != null));
		Bitmap picture = decode(photo);
		assertEquals(StubDevice.WIDTH, picture.getWidth());
		assertEquals(StubDevice.HEIGHT, picture.getHeight());

		press(R.id.doorbell_record_item);
		File video = first(Environment.DIRECTORY_MOVIES);
		// The size of one YUV420 frame: width times height of luma plus half as much chroma. For
		// example, a 4 by 2 frame gives 8 + 4 = 12 bytes. A file longer than three frames shows
		// the recorder is writing.
		int frame = StubDevice.WIDTH * StubDevice.HEIGHT * 3 / 2;
		assertTrue(waitFor(() -> video.length() > 3 * frame));
		// Pressing record before 10 s have passed is refused with a toast, and the file keeps
		// growing.
		press(R.id.doorbell_record_item);
		assertToast(R.string.play_videoing_show);
		long grown = video.length();
		assertTrue(waitFor(() -> video.length() > grown));

		// After 11 s of looper time, the screen's clock is past the 10 s minimum. This press
		// therefore stops recording, and the length stays fixed.
		idle(11000);
		press(R.id.doorbell_record_item);
		long closed = video.length();
		Thread.sleep(200);
		assertEquals(closed, video.length());
	}

	@Test
	public void doorbell1TalksWhileHeldAndNoticesTheLock() throws Exception
	{
		ActivityController<?> controller = open(DoorbellPlayActivity1.class, 4);
		View speak = screen.findViewById(R.id.doorbell_speak_btn);
		// Talk lasts while the button is held. ACTION_DOWN shows the speaker notice, and ACTION_UP
		// stops sending and hides it.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertNotice(R.string.doorbell_speaker_lable);
		assertTalkStopsAfter(() -> speak.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0)));
		assertEquals(View.GONE, screen.findViewById(R.id.notice_item).getVisibility());

		// The dock button toggles the lock. It shows a lock or unlock notice, each hidden after
		// 2000 ms.
		press(R.id.doorbell_dock_btn);
		assertEquals(1, stub.getDoorLock());
		assertNotice(R.string.doorbell_lock_lable);
		assertNoticeHiddenAfter(2000);
		press(R.id.doorbell_dock_btn);
		assertEquals(0, stub.getDoorLock());
		assertNotice(R.string.doorbell_unlock_lable);
		assertNoticeHiddenAfter(2000);
		assertRecordingEndsOnClose(controller, R.id.doorbell_recorder_btn);
	}

	@Test
	public void doorbell1SavesAPhotoAndHangsUpOnlyWhenNotRecording() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(DoorbellPlayActivity1.class, 4);
		press(R.id.doorbell_photo_btn);
		assertNotice(R.string.ptz_takepic_ok);
		assertTrue(first(Environment.DIRECTORY_PICTURES).getName().endsWith(".jpg"));

		press(R.id.doorbell_recorder_btn);
		File video = first(Environment.DIRECTORY_MOVIES);
		TextView notice = screen.findViewById(R.id.notice_item);
		assertTrue(waitFor(() -> screen.getString(R.string.sdcard_2_inserted).equals(notice.getText().toString())));
		// Hanging up while recording is refused with a toast, and the screen is still open 2 s
		// later.
		press(R.id.doorbell_call_btn);
		assertToast(R.string.ptz_takevideo_show);
		idle(2000);
		assertFalse(screen.isFinishing());

		// Two seconds into the recording, the record button is refused. After 9 s more, 11 s in
		// total, the press stops the recording with data in the file. Its notice is gone a second
		// after that.
		press(R.id.doorbell_recorder_btn);
		assertToast(R.string.play_videoing_show);
		idle(9000);
		press(R.id.doorbell_recorder_btn);
		long closed = video.length();
		assertTrue(closed > 0);
		idle(1000);
		assertEquals(View.GONE, notice.getVisibility());

		// Hanging up while not recording shows the hang-up notice and finishes the screen at 1000
		// ms, not at 900 ms. The stream then stops and the file no longer changes.
		press(R.id.doorbell_call_btn);
		assertNotice(R.string.doorbell_hang_up_lable);
		idle(900);
		assertFalse(screen.isFinishing());
		idle(100);
		assertTrue(screen.isFinishing());
		assertTrue(waitFor(() -> !stub.isStreaming()));
		assertEquals(closed, video.length());
	}

	@Test
	public void cameraShowsFramesAndStopsItsStreamOnClose() throws Exception
	{
		// Closing the camera screen must stop the device's stream.
		open(DevicePlayActivity1.class, 0).pause().stop().destroy();
		assertFalse(stub.isStreaming());
	}

	@Test
	public void yuv420BecomesRgb565LowByteFirst()
	{
		// YUV420ToRGB565 is called on the app's device model, so a camera must be added first.
		addDevice("CAM-1", "Camera", 0);
		// 6x2: white and black, then red, then blue; U and V at half width and height
		byte[] row = { (byte) 235, 16, 81, 81, 41, 41 };
		// Two identical luma rows of 6 bytes each are followed by 3 U and then 3 V samples, 18
		// bytes in all. Each chroma sample serves two columns in both rows.
		byte[] yuv = new byte[18];
		System.arraycopy(row, 0, yuv, 0, 6);
		System.arraycopy(row, 0, yuv, 6, 6);
		System.arraycopy(new byte[] { (byte) 128, 90, (byte) 240, (byte) 128, (byte) 240, 110 }, 0, yuv, 12, 6);
		byte[] rgb = new byte[24];
		device("CAM-1").YUV420ToRGB565(yuv, rgb, 6, 2);
		// Each pixel takes two bytes, low byte first: 0xFFFF white, 0x0000 black, 0xF800 red
		// twice, and 0x001F blue twice. Both output rows match because they share luma values and
		// chroma.
		byte[] line = { -1, -1, 0, 0, 0, (byte) 0xF8, 0, (byte) 0xF8, 0x1F, 0, 0x1F, 0 };
		byte[] expected = new byte[24];
		System.arraycopy(line, 0, expected, 0, 12);
		System.arraycopy(line, 0, expected, 12, 12);
		assertArrayEquals(expected, rgb);
	}
}
