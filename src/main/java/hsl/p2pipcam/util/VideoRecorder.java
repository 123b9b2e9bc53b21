/*
 * Records a device's video data into a new file in the app's movies folder, as big-endian ints
 * through DataOutputStream: width and height once, then per frame its type, size and bytes. start
 * must run first; callBackVideoData and stopRecorder do nothing while out is null, that is before
 * start, after a failed start or after stop. The methods share one lock, so a frame never
 * interleaves with close.
 */
package hsl.p2pipcam.util;

import android.content.Context;
import android.os.Environment;

import hsl.p2pipcam.manager.Device;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a device's video data to a file in the movies folder: the frame width and height,
 * then each frame as its type, its size and its bytes.
 */
public class VideoRecorder
{
	private Device device;
	private Context context;
	private int height;
	private int width;
	private DataOutputStream out;

	/**
	 * Parameters come height before width, but the file header writes width first.
	 */
	public VideoRecorder(Device device, Context context, int height, int width)
	{
		this.device = device;
		this.context = context;
		this.height = height;
		this.width = width;
	}

	public synchronized void start()
	{
		try
		{
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(FileHelper.newFile(context,
					Environment.DIRECTORY_MOVIES, device.getDeviceModel().getDevID(), ".video"))));
			out.writeInt(width);
			out.writeInt(height);
		} catch (IOException e)
		{
			e.printStackTrace();
			// Null marks no recording, so later frames are dropped.
			out = null;
		}
	}

	public synchronized void callBackVideoData(byte[] buffer, int type, int size)
	{
		if (out == null)
		{
			return;
		}
		try
		{
			out.writeInt(type);
			out.writeInt(size);
			out.write(buffer, 0, size);
			// Each frame is flushed, so the file holds it even if stopRecorder never runs.
			out.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void stopRecorder()
	{
		if (out == null)
		{
			return;
		}
		try
		{
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Cleared even when close fails, so later calls are no-ops.
		out = null;
	}
}
