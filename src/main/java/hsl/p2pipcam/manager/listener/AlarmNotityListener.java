package hsl.p2pipcam.manager.listener;

import android.graphics.Bitmap;

/**
 * Receives the snapshot a device sends after raising an alarm.
 */
public interface AlarmNotityListener
{
	void callBack_SnapShot(Bitmap image);
}
