package hsl.p2pipcam.manager.listener;

/**
 * Receives a smart plug's status reply, {"status":n}, for the device with the given userid.
 */
public interface SwitchListener
{
	void callbackSwitchStatus(long userid, String plugJson);
}
