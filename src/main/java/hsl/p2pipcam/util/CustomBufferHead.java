package hsl.p2pipcam.util;

/**
 * Head of an audio packet: its byte count and start code.
 */
public class CustomBufferHead
{
	public int startcode;
	public int length;
}
