package at.lcm.communication.hardware;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * <p>
 * CC - TCP/IP Class, used for communication over the ethernet.
 * </p>
 * <p>
 * The configuration is exported to XML as the attributes Host and Port of the HwInterface element.
 * </p>
 */
public class TCPIP extends HwInterface
{
	// internal storage of tcpip socket
	private Socket socket = new Socket();

	// connection states
	private boolean isConnected;

	/**
	 * default timeout for establishing in ms
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 3000;

	/**
	 * XML description fields
	 */
	private static final String XMLTAG_HOST = "Host";
	private static final String XMLTAG_PORT = "Port";

	/**
	 * default constructor with no host or port assigned
	 */
	public TCPIP()
	{
		// init parameters
		remoteHost = "";
		remotePort = 0;
	}

	/**
	 * create a TCPIP object with ip and port
	 * 
	 * @param remoteHost
	 *            ip address of the host
	 * @param port
	 *            port number of the host
	 */
	public TCPIP(String remoteHost, int port)
	{
		// use default constructor
		this();

		// set private members
		this.remoteHost = remoteHost;
		this.remotePort = port;
	}

	// hostname and port of the remote host
	private String remoteHost;
	private int remotePort;

	// timeout for receiving data
	private int timeout;

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		// The element is named after the superclass, HwInterface, and the "object" attribute tells
		// interface types apart.
		xmlWriter.writeStartElement(this.getClass().getSuperclass()
				.getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());

		xmlWriter.writeAttribute(XMLTAG_HOST, this.remoteHost);
		xmlWriter.writeAttribute(XMLTAG_PORT, String.valueOf(this.remotePort));
		xmlWriter.writeEndElement();
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception
	{
		this.remoteHost = xmlReader.getAttributeValue(null, XMLTAG_HOST);
		// A missing or non-numeric Port attribute makes Integer.valueOf throw
		// NumberFormatException.
		this.remotePort = Integer.valueOf(xmlReader.getAttributeValue(null,
				XMLTAG_PORT));

		// The element has no content, so the first next() reaches its end element and the second
		// moves past it.
		xmlReader.next();
		xmlReader.next();
	}

	/***************************************************************************
	 * open tcp/ip connection, <br>
	 * use {@link #fopen(int)} if you want to specify a connection timeout
	 * 
	 * @throws IOException
	 **************************************************************************/
	@Override
	public void fopen() throws IOException
	{
		// fopen(int) sets the flag only after the connect succeeded, so a failed connect leaves it
		// false and a retry is not rejected.
		this.fopen(DEFAULT_CONNECT_TIMEOUT);
	}

	/**
	 * open tcp/ip connection by specifying a connection timeout
	 * 
	 * @param timeout
	 *            connection timeout in msec
	 * @throws IOException
	 */
	public void fopen(int timeout) throws IOException
	{
		// connection already established?
		if (this.isConnected)
		{
			throw new IOException("Already connected");
		}

		InetSocketAddress socketAddress = new InetSocketAddress(this.remoteHost,
				this.remotePort);
		// A closed java.net.Socket cannot connect again, so every open makes a new one, and
		// settings on the previous socket do not carry over.
		this.socket = new Socket();
		// connect blocks up to timeout ms, and 0 waits without limit. The receive timeout set next
		// comes from the field, which stays 0 (no limit) until setTimeOut is called.
		this.socket.connect(socketAddress, timeout);

		// set timeout value for receiving data
		socket.setSoTimeout(this.timeout);
		this.isConnected = true;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public void fclose() throws IOException
	{
		// The flag is cleared before close, so the object counts as disconnected even if close
		// throws.
		this.isConnected = false;
		this.socket.close();
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public void fwrite(int data2write) throws IOException
	{
		this.socket.getOutputStream().write(data2write);
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public void fwrite(int[] data2write) throws IOException
	{
		// Only the low 8 bits of each value are sent, e.g. 0x1FF goes out as 0xFF and 256 as 0.
		byte[] bytes = new byte[data2write.length];
		for (int i = 0; i < data2write.length; i++)
		{
			bytes[i] = (byte) data2write[i];
		}

		this.socket.getOutputStream().write(bytes);
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public int fread() throws IOException
	{
		return this.socket.getInputStream().read();
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public int[] fread(int bytes2read) throws IOException
	{
		int data[];

		// read data bytewise or read all available elements depending on
		// parameter
		if (bytes2read > 0)
		{
			// A positive count reads exactly that many bytes, while zero or a negative count reads
			// until end of stream.
			data = readBytes(bytes2read);
		}
		else
		{
			data = readBytesAvailable();
		}

		return data;
	}

	/**
	 * reads all available bytes from stream
	 * 
	 * @return int array
	 * @throws IOException
	 */
	@SuppressWarnings("boxing")
	private int[] readBytesAvailable() throws IOException
	{
		List<Integer> tmpData = new ArrayList<>();

		InputStream inStream = this.socket.getInputStream();
		// This returns only when the peer closes its side. With a nonzero receive timeout, a quiet
		// peer makes read throw SocketTimeoutException, and the bytes gathered so far are dropped.
		int curByte = inStream.read();

		// loop until end of stream
		while (curByte != -1)
		{
			tmpData.add(curByte);
			curByte = inStream.read();
		}

		int data[] = new int[tmpData.size()];

		// copy all values to int array
		for (int i = 0; i < data.length; i++)
		{
			data[i] = tmpData.get(i).intValue();
		}

		return data;
	}

	/**
	 * reads bytes from stream <br>
	 * throws IOException in case of timeout, see
	 * {@link #setTimeOut(int)}
	 * 
	 * @param noBytes
	 *            number of bytes to be read
	 * @return array of the specified number of bytes or IOException
	 * @throws IOException
	 */
	private int[] readBytes(int noBytes) throws IOException
	{
		byte tmpData[] = new byte[noBytes];
		// A read call may return fewer bytes than asked for, so reading goes on until all came. A
		// read that waits longer than the receive timeout throws SocketTimeoutException, and end of
		// stream (-1) before all came is reported as a timeout.
		int rcvBytes = 0;
		int curBytes = 0;
		while (rcvBytes < noBytes && curBytes != -1)
		{
			curBytes = this.socket.getInputStream().read(tmpData, rcvBytes, noBytes - rcvBytes);
			rcvBytes += Math.max(curBytes, 0);
		}

		// expected number of bytes received?
		if (rcvBytes != noBytes)
		{
			throw new IOException("Timeout");
		}

		// clone array values
		int data[] = new int[noBytes];
		// The mask maps signed bytes back to 0..255, e.g. byte -1 becomes 255.
		for (int i = 0; i < noBytes; i++)
		{
			// convert to unsigned byte
			data[i] = tmpData[i] & 0xFF;
		}

		return data;
	}

	/**
	 * show status of tcp connection
	 * 
	 * @return true if connection is established
	 */
	public boolean isConnected()
	{
		return this.isConnected;
	}

	/**
	 * set read timeout when polling for data
	 * 
	 * @param timeout
	 *            timeout in msec
	 * @throws Exception
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception
	{
		// fopen copies the field onto each new socket; an open socket takes the value at once,
		// while a closed one would throw.
		if (this.isConnected)
		{
			this.socket.setSoTimeout(timeout);
		}
		this.timeout = timeout;
	}

	/***************************************************************************
	 * {@inheritDoc}
	 **************************************************************************/
	@Override
	public int getTimeOut() throws Exception
	{
		// The field, not the socket, so that the value can be read while closed as well.
		return this.timeout;
	}

	/***************************************************************************
	 * get number of bytes available on the receiver
	 * 
	 * @return number of available bytes
	 * @throws Exception
	 **************************************************************************/
	@Override
	public int getRxAvailable() throws Exception
	{
		return this.socket.getInputStream().available();
	}

	/***************************************************************************
	 * checks if there are received from the receiver
	 * 
	 * @return true if there are received data
	 * @throws Exception
	 **************************************************************************/
	@Override
	public boolean isRxAvailable() throws Exception
	{
		return getRxAvailable() > 0;
	}

	/**
	 * get remote port number
	 * 
	 * @return port number
	 */
	public int getRemotePort()
	{
		return this.remotePort;
	}

	/**
	 * get remote host ip address
	 * 
	 * @return ip address
	 */
	public String getRemoteHost()
	{
		return this.remoteHost;
	}
}
