package hsl.p2pipcam.activity;

/**
 * Live view of a video recorder (device type 1).
 */
public class WvrDevicePlayActivity1 extends DevicePlayActivity1
{
}
