package devicelayer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for one device (camera, recorder, smart plug or doorbell) on P2PLayer's network; the
 * real device is not rebuilt here. It keeps its own state: plug status, door lock, parameters and
 * the talk sound it received. While its stream is on it sends synthetic YUV420 frames of moving
 * colour bars at its frame rate (parameter 6, default 15), each also as video data with a frame
 * type (1 for the first frame of each second, 0 otherwise); while its sound is on it sends 8 kHz
 * 16-bit mono PCM of a 440 Hz tone. An alarm, or a ring of its button, raises the alarm and then
 * sends a JPEG snapshot of its current frame.
 */
public class StubDevice
{
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	private static final int[] BARS = { 0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF,
			0xFFFF0000, 0xFF0000FF, 0xFF000000 };

	final String did, name, mac;
	final int type, port;
	volatile boolean online = true;
	volatile int smartConnect = 0;
	volatile int switchStatus = 0;
	volatile int doorLock = 0;
	final Map<Integer, Integer> params = new ConcurrentHashMap<Integer, Integer>();
	volatile long userid;
	private long talkBytes;
	private boolean streaming, audio;
	private Thread mediaThread;
	private int frameIndex;
	private int tonePhase;

	StubDevice(String did, String name, int type, String mac, int port)
	{
		this.did = did;
		this.name = name;
		this.type = type;
		this.mac = mac;
		this.port = port;
	}

	public int getSwitchStatus()
	{
		return switchStatus;
	}

	public int getDoorLock()
	{
		return doorLock;
	}

	public synchronized long getTalkBytes()
	{
		return talkBytes;
	}

	public synchronized boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * The device is reset to wait for setup: it leaves the network until a smart connection
	 * broadcast gives it the network's name and password.
	 */
	public void waitForSetup()
	{
		online = false;
		smartConnect = 0;
	}

	/**
	 * A motion alarm (message) or, for a doorbell, a ring of its button.
	 */
	public void raiseAlarm(String message)
	{
		P2PLayer.Callback cb = P2PLayer.callback;
		if (cb != null && online)
		{
			cb.onAlarm(userid, message);
			cb.onSnapshot(userid, snapshot());
		}
	}

	synchronized void receiveTalk(int size)
	{
		talkBytes += size;
	}

	synchronized void setStreaming(boolean on)
	{
		streaming = on;
		updateMedia();
	}

	synchronized void setAudio(boolean on)
	{
		audio = on;
		updateMedia();
	}

	synchronized void stopMedia()
	{
		streaming = false;
		audio = false;
	}

	private void updateMedia()
	{
		if ((streaming || audio) && mediaThread == null)
		{
			mediaThread = new Thread(new Runnable()
			{
				public void run()
				{
					runMedia();
				}
			}, "device-" + did);
			mediaThread.setDaemon(true);
			mediaThread.start();
		}
	}

	private void runMedia()
	{
		while (true)
		{
			boolean video, sound;
			synchronized (this)
			{
				if (!streaming && !audio)
				{
					mediaThread = null;
					return;
				}
				video = streaming;
				sound = audio;
			}
			Integer param = params.get(6);
			int rate = param == null || param <= 0 ? 15 : param;
			P2PLayer.Callback cb = P2PLayer.callback;
			if (cb != null && video)
			{
				byte[] frame = frame();
				cb.onVideoFrame(userid, frame, WIDTH, HEIGHT);
				cb.onVideoData(userid, frame, frameIndex % rate == 0 ? 1 : 0, frame.length);
				frameIndex++;
			}
			if (cb != null && sound)
			{
				byte[] pcm = tone(8000 / rate);
				cb.onAudioData(userid, pcm, pcm.length);
			}
			try
			{
				Thread.sleep(1000 / rate);
			} catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private int color(int x)
	{
		return BARS[((x + 4 * frameIndex) * BARS.length / WIDTH) % BARS.length];
	}

	/**
	 * The current frame, YUV420 planar: the Y plane, then U and V at half width and height.
	 */
	synchronized byte[] frame()
	{
		int size = WIDTH * HEIGHT;
		byte[] yuv = new byte[size * 3 / 2];
		for (int x = 0; x < WIDTH; x++)
		{
			int c = color(x);
			int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
			byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
			for (int row = 0; row < HEIGHT; row++)
			{
				yuv[row * WIDTH + x] = y;
			}
			if (x % 2 == 0)
			{
				byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				for (int row = 0; row < HEIGHT / 2; row++)
				{
					yuv[size + row * WIDTH / 2 + x / 2] = u;
					yuv[size * 5 / 4 + row * WIDTH / 2 + x / 2] = v;
				}
			}
		}
		return yuv;
	}

	private synchronized byte[] snapshot()
	{
		int[] pixels = new int[WIDTH * HEIGHT];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = color(i % WIDTH);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	private byte[] tone(int samples)
	{
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++, tonePhase++)
		{
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * tonePhase / 8000));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/**
	 * The record the device answers a search with.
	 */
	String record()
	{
		try
		{
			return new JSONObject().put("Mac", mac).put("DeviceName", name).put("DeviceID", did)
					.put("IP", "127.0.0.1").put("Port", port).put("DeviceType", type)
					.put("SmartConnect", smartConnect).toString();
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static int readInt(String json, String key, int fallback)
	{
		try
		{
			return new JSONObject(json).getInt(key);
		} catch (JSONException e)
		{
			return fallback;
		}
	}
}
