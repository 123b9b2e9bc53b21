package hsl.p2pipcam.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import hsl.p2pipcam.bean.DeviceModel;
import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.FileHelper;

import java.io.FileOutputStream;
import java.io.IOException;

import devicelayer.P2PLayer;

/**
 * One device and its connection on the device layer: stream, sound, talk and commands. Its sound
 * is 8 kHz 16-bit mono PCM both ways.
 */
public class Device
{
	private static final int SAMPLE_RATE = 8000;

	private DeviceModel deviceModel;
	private long userid;
	private Bitmap bitmap;
	MyRender render;
	private AudioTrack audioTrack;
	private AudioRecord audioRecord;
	private TalkThread talkThread;

	public Device(DeviceModel deviceModel)
	{
		this.deviceModel = deviceModel;
		userid = P2PLayer.connect(deviceModel.getDevID());
	}

	public DeviceModel getDeviceModel()
	{
		return deviceModel;
	}

	/**
	 * The session id of this device's connection.
	 */
	public long getUserid()
	{
		return userid;
	}

	/**
	 * The last snapshot the device sent, or null.
	 */
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public void setRender(MyRender render)
	{
		this.render = render;
	}

	public void startPlayStream(int stream)
	{
		P2PLayer.startStream(userid, stream);
	}

	public void stopPlayStream()
	{
		P2PLayer.stopStream(userid);
	}

	public void setCameraParam(int param, int value)
	{
		P2PLayer.setParam(userid, param, value);
	}

	public synchronized void startPlayAudio()
	{
		if (audioTrack != null)
		{
			return;
		}
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		audioTrack.play();
		P2PLayer.startAudio(userid);
	}

	public synchronized void stopPlayAudio()
	{
		if (audioTrack == null)
		{
			return;
		}
		P2PLayer.stopAudio(userid);
		audioTrack.stop();
		audioTrack.release();
		audioTrack = null;
	}

	/**
	 * Plays one sound packet while playback is on.
	 */
	public synchronized void addAudioData(CustomBufferData data)
	{
		if (audioTrack != null)
		{
			audioTrack.write(data.data, 0, data.head.length);
		}
	}

	/**
	 * Opens the microphone for talk.
	 */
	public void initRecorder()
	{
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
	}

	public void releaseRecord()
	{
		stopTalk();
		if (audioRecord != null)
		{
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * Sends the microphone's sound to the device until stopTalk.
	 */
	public synchronized void startTalk()
	{
		if (talkThread == null && audioRecord != null)
		{
			talkThread = new TalkThread(audioRecord);
			talkThread.start();
		}
	}

	public void stopTalk()
	{
		TalkThread thread;
		synchronized (this)
		{
			thread = talkThread;
			talkThread = null;
		}
		if (thread != null)
		{
			thread.running = false;
			try
			{
				thread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class TalkThread extends Thread
	{
		private volatile boolean running = true;
		private AudioRecord record;

		TalkThread(AudioRecord record)
		{
			this.record = record;
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[SAMPLE_RATE / 25 * 2];
			record.startRecording();
			while (running)
			{
				int size = record.read(buffer, 0, buffer.length);
				if (size > 0)
				{
					P2PLayer.sendTalkData(userid, buffer, size);
				}
			}
			record.stop();
		}
	}

	/**
	 * Opens (cmd 1) or closes (cmd 0) a doorbell's door lock: {"cmd":n}.
	 */
	public void setDoorBellOnOff(String json)
	{
		P2PLayer.setDoorLock(userid, json);
	}

	/**
	 * Switches a smart plug: {"status":n}.
	 */
	public void setSwitchOnOff(String json)
	{
		P2PLayer.setSwitch(userid, json);
	}

	/**
	 * Asks a smart plug for its status; the reply comes through the SwitchListener.
	 */
	public void getSwitchStatus()
	{
		P2PLayer.getSwitch(userid);
	}

	/**
	 * Converts a YUV420 planar frame (Y, then U and V at half width and height) to RGB565 pixels,
	 * two bytes each, low byte first.
	 */
	public void YUV420ToRGB565(byte[] yuv, byte[] rgb, int width, int height)
	{
		int frameSize = width * height;
		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < width; i++)
			{
				int uv = (j / 2) * (width / 2) + i / 2;
				int y = Math.max((yuv[j * width + i] & 0xFF) - 16, 0) * 1192;
				int u = (yuv[frameSize + uv] & 0xFF) - 128;
				int v = (yuv[frameSize + frameSize / 4 + uv] & 0xFF) - 128;
				int r = clamp((y + 1634 * v) >> 10);
				int g = clamp((y - 833 * v - 400 * u) >> 10);
				int b = clamp((y + 2066 * u) >> 10);
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				int k = (j * width + i) * 2;
				rgb[k] = (byte) pixel;
				rgb[k + 1] = (byte) (pixel >> 8);
			}
		}
	}

	private static int clamp(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * Saves the picture as a JPEG in the pictures folder.
	 */
	public void savePicture(Context context, Bitmap bitmap)
	{
		try (FileOutputStream out = new FileOutputStream(FileHelper.newFile(context,
				Environment.DIRECTORY_PICTURES, deviceModel.getDevID(), ".jpg")))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
