/*
 * Stand-in for jd2xx, the Java binding of FTDI's D2XX driver, which needs FTDI's native driver and
 * an FTDI USB-serial adapter that these machines do not have. Only what the library calls is here.
 *
 * It stands for attached adapters numbered from 0, each with a loopback plug (TX wired to RX), so
 * the bytes written to an open adapter come back in order. The system property jd2xx.devices sets
 * how many adapters are attached (1 when it is unset).
 */
package jd2xx;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JD2XX
{
	/** bytes on the loopback plug, written and not yet read */
	final BlockingQueue<Byte> loop = new LinkedBlockingQueue<Byte>();

	/** read timeout in ms */
	int readTimeout;

	public JD2XX()
	{
	}

	/**
	 * @return the number of attached adapters
	 */
	public int createDeviceInfoList()
	{
		return Integer.getInteger("jd2xx.devices", 1);
	}

	public void open(int device) throws IOException
	{
		if (device < 0 || device >= createDeviceInfoList())
		{
			throw new IOException("device " + device + " not attached");
		}
		loop.clear();
	}

	public void setBaudRate(int baudrate) throws IOException
	{
		// the loopback plug carries every rate
	}

	public void setDataCharacteristics(int bits, int stopbits, int parity) throws IOException
	{
		// the loopback plug carries every line format
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws IOException
	{
		this.readTimeout = readTimeout;
	}

	/**
	 * @return the number of bytes waiting to be read
	 */
	public int getQueueStatus() throws IOException
	{
		return loop.size();
	}

	public void close() throws IOException
	{
		loop.clear();
	}

	/** the next byte from the loopback, 0 to 255, waiting up to the read timeout */
	int read() throws IOException
	{
		try
		{
			Byte data = loop.poll(readTimeout, TimeUnit.MILLISECONDS);
			if (data == null)
			{
				throw new IOException("read timeout");
			}
			return data & 0xFF;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
