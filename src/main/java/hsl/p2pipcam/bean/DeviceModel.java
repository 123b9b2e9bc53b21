/*
 * Holds one device's id, name, address, port, MAC and type; it is Serializable so it can travel in
 * an Intent extra. Only id, name and type can be read back.
 */
package hsl.p2pipcam.bean;

import java.io.Serializable;

/**
 * One device as the app knows it; travels between screens as the "model" extra.
 */
public class DeviceModel implements Serializable
{
	/**
	 * A fixed version keeps serialized copies readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String devID;
	private String devName;
	private String devIP;
	private int port;
	private String devMac;
	/**
	 * DeviceManager treats 4 as a doorbell, choosing the ring screen and doorbell icon.
	 */
	private int deviceType;

	public String getDevID()
	{
		return devID;
	}

	public void setDevID(String devID)
	{
		this.devID = devID;
	}

	public String getDevName()
	{
		return devName;
	}

	public void setDevName(String devName)
	{
		this.devName = devName;
	}

	public void setDevIP(String devIP)
	{
		this.devIP = devIP;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setDevMac(String devMac)
	{
		this.devMac = devMac;
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}
}
