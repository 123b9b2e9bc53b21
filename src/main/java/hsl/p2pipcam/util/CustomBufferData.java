package hsl.p2pipcam.util;

/**
 * An audio packet with its head.
 */
public class CustomBufferData
{
	public CustomBufferHead head;
	public byte[] data;
}
