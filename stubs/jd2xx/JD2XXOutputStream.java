/*
 * Stand-in for jd2xx's output stream of an adapter; see JD2XX.
 */
package jd2xx;

import java.io.OutputStream;

public class JD2XXOutputStream extends OutputStream
{
	private final JD2XX jd2xx;

	public JD2XXOutputStream(JD2XX jd2xx)
	{
		this.jd2xx = jd2xx;
	}

	/** Send the low 8 bits of the value; the loopback plug brings it back */
	@Override
	public void write(int data)
	{
		jd2xx.loop.add((byte) data);
	}
}
