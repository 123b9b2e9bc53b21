package hsl.p2pipcam.manager.listener;

/**
 * Receives a playing device's data; each call names the device by its userid.
 */
public interface PlayListener
{
	void cameraGetParamsResult(long userid, String strCameraParam);

	void callBackAudioData(long userid, byte[] buffer, int size);

	void callBackVideoData(long userid, byte[] buffer, int type, int size);

	void smartAlarmCodeGetParamsResult(long userid, String strCameraParam);

	void smartAlarmNotify(long userid, String strCmd);
}
