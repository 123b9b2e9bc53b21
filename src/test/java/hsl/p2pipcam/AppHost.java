package hsl.p2pipcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import devicelayer.P2PLayer;
import devicelayer.StubDevice;

/**
 * The host's part for the tests: a fresh device layer and DeviceManager for each test, media info
 * for the raw sounds, and stand-in devices added the way the app adds them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost
{
	protected Application app;

	@Before
	public void setUpHost() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		resetDevices();
	}

	@After
	public void tearDownHost() throws Exception
	{
		resetDevices();
	}

	private static void resetDevices() throws Exception
	{
		P2PLayer.reset();
		Field field = DeviceManager.class.getDeclaredField("deviceManager");
		field.setAccessible(true);
		field.set(null, null);
		DeviceManager.doorBellAlarmMap.clear();
	}

	/**
	 * Puts a stand-in device on the network and adds it to DeviceManager.
	 */
	protected StubDevice addDevice(String did, String name, int type)
	{
		StubDevice stub = P2PLayer.putDevice(did, name, type, "MAC-" + did);
		DeviceModel model = new DeviceModel();
		model.setDevID(did);
		model.setDevName(name);
		model.setDeviceType(type);
		DeviceManager.getDeviceManager(app).addDevice(model);
		return stub;
	}

	protected Device device(String did)
	{
		return DeviceManager.getDeviceManager(app).getDevice(did);
	}

	/**
	 * Runs the main looper until the condition holds, for 5 s at most.
	 */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return true;
	}
}
