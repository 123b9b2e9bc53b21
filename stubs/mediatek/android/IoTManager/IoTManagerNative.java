package mediatek.android.IoTManager;

import devicelayer.P2PLayer;

/**
 * STAND-IN for the chip maker's native Wi-Fi setup library, which no registry serves. Instead of
 * broadcasting the credentials over the air, it hands them to the stand-in devices on P2PLayer
 * that wait for setup; they join only with the network's right name and password.
 */
public class IoTManagerNative
{
	private boolean initialized;

	public void InitSmartConnection()
	{
		initialized = true;
	}

	public void StartSmartConnection(String ssid, String password, String target, byte authMode)
	{
		if (initialized)
		{
			P2PLayer.smartConnection(ssid, password);
		}
	}

	public void StopSmartConnection()
	{
		initialized = false;
	}
}
