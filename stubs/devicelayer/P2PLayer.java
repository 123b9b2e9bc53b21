package devicelayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the cameras' peer-to-peer library and the network behind it; the real library and
 * devices can't be had here. It keeps the devices that a test or the start example puts on it
 * (StubDevice), gives each connection a session id (userid), carries commands to the device and
 * hands the devices' data back through one Callback. Replies to commands and searches come back
 * at once on the caller's thread; video and sound come from each device's own thread. Every
 * device reports a loopback address.
 */
public final class P2PLayer
{
	/**
	 * What the devices send to the app.
	 */
	public interface Callback
	{
		void onVideoFrame(long userid, byte[] yuv420, int width, int height);

		void onVideoData(long userid, byte[] data, int type, int size);

		void onAudioData(long userid, byte[] pcm, int size);

		void onSwitchStatus(long userid, String json);

		void onAlarm(long userid, String message);

		void onSnapshot(long userid, byte[] jpeg);

		void onSearchResult(String json);
	}

	private static final Map<String, StubDevice> devices = new LinkedHashMap<String, StubDevice>();
	private static final Map<Long, StubDevice> sessions = new LinkedHashMap<Long, StubDevice>();
	private static long lastUserid = 0;
	static volatile Callback callback;
	private static String networkSsid, networkPassword;

	private P2PLayer()
	{
	}

	public static void setCallback(Callback cb)
	{
		callback = cb;
	}

	/**
	 * Puts a device on the network, already joined to it.
	 */
	public static synchronized StubDevice putDevice(String did, String name, int type, String mac)
	{
		StubDevice device = new StubDevice(did, name, type, mac, 10000 + devices.size());
		devices.put(did, device);
		return device;
	}

	/**
	 * The name and password of the Wi-Fi network the devices can join.
	 */
	public static synchronized void setNetwork(String ssid, String password)
	{
		networkSsid = ssid;
		networkPassword = password;
	}

	/**
	 * Stops every device and forgets devices, sessions, network and callback.
	 */
	public static synchronized void reset()
	{
		for (StubDevice device : devices.values())
		{
			device.stopMedia();
		}
		devices.clear();
		sessions.clear();
		callback = null;
		networkSsid = networkPassword = null;
	}

	/**
	 * Opens a session to the device with the given id; 0 when no such device is on the network.
	 */
	public static synchronized long connect(String did)
	{
		StubDevice device = devices.get(did);
		if (device == null)
		{
			return 0;
		}
		long userid = ++lastUserid;
		sessions.put(userid, device);
		device.userid = userid;
		return userid;
	}

	private static synchronized StubDevice session(long userid)
	{
		StubDevice device = sessions.get(userid);
		return device != null && device.online ? device : null;
	}

	public static void startStream(long userid, int stream)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.setStreaming(true);
		}
	}

	public static void stopStream(long userid)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.setStreaming(false);
		}
	}

	public static void startAudio(long userid)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.setAudio(true);
		}
	}

	public static void stopAudio(long userid)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.setAudio(false);
		}
	}

	public static void sendTalkData(long userid, byte[] pcm, int size)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.receiveTalk(size);
		}
	}

	public static void setParam(long userid, int param, int value)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.params.put(param, value);
		}
	}

	/**
	 * Sets a smart plug from {"status":n}.
	 */
	public static void setSwitch(long userid, String json)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.switchStatus = StubDevice.readInt(json, "status", device.switchStatus);
		}
	}

	/**
	 * Asks a smart plug for its status; it answers {"status":n} through the callback.
	 */
	public static void getSwitch(long userid)
	{
		StubDevice device = session(userid);
		Callback cb = callback;
		if (device != null && cb != null)
		{
			cb.onSwitchStatus(userid, "{\"status\":" + device.switchStatus + "}");
		}
	}

	/**
	 * Opens (1) or closes (0) a doorbell's door lock from {"cmd":n}.
	 */
	public static void setDoorLock(long userid, String json)
	{
		StubDevice device = session(userid);
		if (device != null)
		{
			device.doorLock = StubDevice.readInt(json, "cmd", device.doorLock);
		}
	}

	/**
	 * Every device on the network answers with its record.
	 */
	public static void search()
	{
		List<StubDevice> online = new ArrayList<StubDevice>();
		synchronized (P2PLayer.class)
		{
			for (StubDevice device : devices.values())
			{
				if (device.online)
				{
					online.add(device);
				}
			}
		}
		Callback cb = callback;
		for (StubDevice device : online)
		{
			if (cb != null)
			{
				cb.onSearchResult(device.record());
			}
		}
	}

	/**
	 * Wi-Fi credentials broadcast by the phone: each device waiting for setup joins when they are
	 * the network's.
	 */
	public static synchronized void smartConnection(String ssid, String password)
	{
		if (networkSsid == null || !networkSsid.equals(ssid) || !networkPassword.equals(password))
		{
			return;
		}
		for (StubDevice device : devices.values())
		{
			if (!device.online)
			{
				device.online = true;
				device.smartConnect = 1;
			}
		}
	}
}
