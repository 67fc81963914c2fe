/*
 * Stand-in for jd2xx's input stream of an adapter; see JD2XX.
 */
package jd2xx;

import java.io.IOException;
import java.io.InputStream;

public class JD2XXInputStream extends InputStream
{
	private final JD2XX jd2xx;

	public JD2XXInputStream(JD2XX jd2xx)
	{
		this.jd2xx = jd2xx;
	}

	/** The next byte, waiting up to the read timeout and then throwing IOException */
	@Override
	public int read() throws IOException
	{
		return jd2xx.read();
	}
}
