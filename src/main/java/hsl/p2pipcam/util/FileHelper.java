package hsl.p2pipcam.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Storage state and the folders that photos and recordings are written to.
 */
public class FileHelper
{
	public static boolean isSDCardMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A new file named after the device and the current time in the app's folder of the given
	 * type (Environment.DIRECTORY_PICTURES or DIRECTORY_MOVIES).
	 */
	public static File newFile(Context context, String type, String did, String suffix)
	{
		File dir = context.getExternalFilesDir(type);
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		return new File(dir, did + "_" + time + suffix);
	}
}
