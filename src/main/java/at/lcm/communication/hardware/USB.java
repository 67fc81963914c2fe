package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import jd2xx.JD2XX;
import jd2xx.JD2XXInputStream;
import jd2xx.JD2XXOutputStream;

/**
* <p>
* Commulation Control COM Class.
* </p>
* The Configuration of a USB Port class (HwInterface extension) can be exported and declared in a file. The file is
* written in XML and can be read by the java xml library. The following example shows a USB Port Configuration.
* <br>
* <code> 
* <ul compact>
* <li>HwInterface 
*   <ul compact>
*   <li>Baudrate
*    <blockquote>9600</blockquote></li>
*   <li>Databits
*    <blockquote>8</blockquote></li> 
*   <li>Parity
*    <blockquote>0</blockquote></li>
*   <li>Stopbits
*    <blockquote>0</blockquote></li>
*   <li>Port
*    <blockquote>1</blockquote></li> 
*  </ul>
* </li> 
* </ul> 
* </code>
*/
public class USB extends HwInterface
{
    /**
	 * number of stop bits to be used in communication
	 */
    public enum Stopbits
	{
		/**
		 * Driver values 0, 1, 2 go to setDataCharacteristics and into the XML. They differ from
		 * the 1, 2, 3 that the deprecated int constructor accepts.
		 */
		STOP_BITS_1(0), // 1 stopbit is used
		STOP_BITS_1_5(1), // 1.5 Stop Bits are Used
		STOP_BITS_2(2); // 2 stopbits are used

		private int drvValue;

		Stopbits (int drvValue)
		{
			this.drvValue = drvValue;
		}

		/**
		 * get the value which can be passed to ftd2xx library <br>
		 * see {@link JD2XX#setDataCharacteristics(int, int, int)}
		 * 
		 * @return driver value
		 */
		public int getDriverValue ()
		{
			return this.drvValue;
		}

		/**
		 * convert the driver value int representation to converted stopbits enum
		 * 
		 * @param drvValue
		 *        value passed from driver
		 * 
		 * @return corresponding enum for the driver value or null if driver value is not defined
		 */
		public static Stopbits fromDriverValue (int drvValue)
		{
			for (Stopbits stopbits : Stopbits.values())
			{
				if (stopbits.drvValue == drvValue)
				{
					return stopbits;
				}
			}

			// A value with no matching constant gives null, not an exception.
			return null;
		}
	}

	/**
	 * parity bits to be used in communication
	 */
    public enum Parity
	{
		/**
		 * These driver values equal the deprecated PARITY_* constants, so the deprecated
		 * constructor maps them with fromDriverValue.
		 */
		NONE(0), // no parity bit is added
		ODD(1), // a parity is added by making the total amount of bits odd
		EVEN(2), // a parity is added by making the total amount of bits even
		MARK(3), // a parity is added by making the parity always 1
		SPACE(4); // a parity is added by making the parity always 0

		private int drvValue;

		Parity (int drvValue)
		{
			this.drvValue = drvValue;
		}

		/**
		 * get the value which can be passed to ftd2xx library <br>
		 * see {@link JD2XX#setDataCharacteristics(int, int, int)}
		 * 
		 * @return driver value
		 */
		public int getDriverValue ()
		{
			return this.drvValue;
		}

		/**
		 * convert the driver value int representation to converted parity mode enum
		 * 
		 * @param drvValue
		 *        value passed from driver
		 * 
		 * @return corresponding enum for the driver value or null if driver value is not defined
		 */
		public static Parity fromDriverValue (int drvValue)
		{
			for (Parity parity : Parity.values())
			{
				if (parity.drvValue == drvValue)
				{
					return parity;
				}
			}

			return null;
		}
	}

	/**
	 * number of data bits per transmission
	 */
    public enum Databits
	{
		/**
		 * Here the driver value is the bit count itself, 5 to 8.
		 */
		BITS_5(5), // 5 Data Bits are Used
		BITS_6(6), // 6 Data Bits are Used
		BITS_7(7), // 7 Data Bits are Used
		BITS_8(8); // 8 Data Bits are Used

		private int drvValue;

		Databits (int drvValue)
		{
			this.drvValue = drvValue;
		}

		/**
		 * get the value which can be passed to ftd2xx library <br>
		 * see {@link JD2XX#setDataCharacteristics(int, int, int)}
		 * 
		 * @return driver value
		 */
		public int getDriverValue ()
		{
			return this.drvValue;
		}

		/**
		 * convert the driver value int representation to converted databits enum
		 * 
		 * @param drvValue
		 *        value passed from driver
		 * 
		 * @return corresponding enum for the driver value or null if driver value is not defined
		 */
		public static Databits fromDriverValue (int drvValue)
		{
			for (Databits bits : Databits.values())
			{
				if (bits.drvValue == drvValue)
				{
					return bits;
				}
			}

			return null;
		}
	}

	private static final String XML_BAUDRATE = "Baudrate";
    private static final String XML_DATABITS = "Databits";
    private static final String XML_PARITY = "Parity";
    private static final String XML_STOPBITS = "Stopbits";
    private static final String XML_PORT = "Port";

    /**
     * no parity bit
     * @deprecated use {@link Parity#NONE} instead
     */
    @Deprecated
    public static final int PARITY_NONE = 0;

    /**
     * add a parity bit to make the number of 1s odd
     * @deprecated use {@link Parity#ODD} instead
     */
    @Deprecated
    public static final int PARITY_ODD = 1;

    /**
     * add a parity bit to make the number of 1s even
     * @deprecated use {@link Parity#EVEN} instead
     */
    @Deprecated
    public static final int PARITY_EVEN = 2;

    /**
     * add a parity bit to make the parity bit always 1
     * @deprecated use {@link Parity#MARK} instead
     */
    @Deprecated
    public static final int PARITY_MARK = 3;

    /**
     * add a parity bit to make the parity bit alweys zero
     * @deprecated use {@link Parity#SPACE} instead
     */
    @Deprecated
    public static final int PARITY_SPACE = 4;

    // jd2xx Handle
    private JD2XX jd2xxHandle = null;

    // input / output stream of jd2xx
    private JD2XXInputStream ins = null;
    private JD2XXOutputStream outs = null;

    // configuration variables
    private int baudrate = 750000;
    /**
     * These defaults apply to USB() and stay for any setting xml2obj does not find.
     */
    private Databits databits = Databits.BITS_8;
    private Parity parity = Parity.NONE;
    private Stopbits stopbits = Stopbits.STOP_BITS_1;
    private int port = 0;
    private int timeout = 3000;

    /**
	 * constructor checking that a jd2xx handle can be created
	 * 
	 * @throws Exception
	 *         thrown if jd2xx library was not setup correctly
	 */
    public USB() throws Exception
	{
		// check if jd2xx library was setup correctly
		this.checkRequirements();
	}

    /**
	 * Constructor initializing the USB connection with every needed attribute <br>
	 * 
	 * @deprecated Use {@link #USB(int, Databits, Parity, Stopbits, int)} instead
	 *             <br>
	 * <br>
	 * 
	 * @param baudrate
	 *        baudrate to be used for the connection
	 * @param databits
	 *        number of bits which are sent at each transmission <br>
	 *        use 8, 7, 6 or 5
	 * @param parity
	 *        the parity is a "checksum" of all the 1's in the transmitted number. With parity checking on, the receiver
	 *        adds up the number of 1's and checks to see if it is odd or even. <br>
	 *        use this constants: PARITY_NONE, PARITY_ODD, PARITY_EVEN, PARITY_MARK or PARITY_SPACE
	 * @param stopbits
	 *        transmission must finish with some 1's, typically 1 to 3, so that it is always possible to detect where
	 *        the transmission of a byte stops and the next one begins. The usual number is one <br>
	 *        use 1 (one), 2 (two) or 3 (one and a half)
	 * @param port
	 *        the actual port to be used for communication.
	 * @throws Exception
	 *         thrown if jd2xx library was not setup correctly
	 */
    @Deprecated
    public USB(int baudrate, int databits, int parity, int stopbits, int port) throws Exception
	{
		// check if jd2xx library was setup correctly
		this();

		// check given parameters
		Parity parityCfg = Parity.fromDriverValue(parity);
		// this() has already created the handle before any argument is checked.
		if (parityCfg != null)
		{
			this.parity = parityCfg;
		}
		else
		{
			throw new IllegalArgumentException("Invalid Parity driver value");
		}

		Databits databitsCfg = Databits.fromDriverValue(databits);
		if (databitsCfg != null)
		{
			this.databits = databitsCfg;
		}
		else
		{
			throw new IllegalArgumentException("Invalid Databits driver value");
		}

		// The legacy stopbit numbering differs from the driver values, so it is mapped by hand:
		// legacy 3 becomes STOP_BITS_1_5, whose driver value is 1.
		switch (stopbits)
		{
			case 1:
				this.stopbits = Stopbits.STOP_BITS_1;
				break;

			case 2:
				this.stopbits = Stopbits.STOP_BITS_2;
				break;

			case 3: // ONE_FIVE
				this.stopbits = Stopbits.STOP_BITS_1_5;
				break;

			default:
				throw new IllegalArgumentException("Invalid Stopbits driver value");
		}

		this.baudrate = baudrate;
		this.port = port;
	}

    /**
	 * Constructor initializing the USB connection with every needed attribute <br>
	 * 
	 * @param baudrate
	 *        baudrate to be used for the connection
	 * @param databits
	 *        number of bits which are sent at each transmission
	 * @param parity
	 *        mode which is used for transmission
	 * @param stopbits
	 *        transmission must finish with some 1's, typically 1 to 3, so that it is always possible to detect where
	 *        the transmission of a byte stops and the next one begins. The usual number is one
	 * @param port
	 *        the actual port to be used for communication.
	 * @throws Exception
	 *         thrown if jd2xx library was not setup correctly
	 */
    public USB(int baudrate, Databits databits, Parity parity, Stopbits stopbits, int port) throws Exception
	{
		// check if jd2xx library was setup correctly
		this();

		// set configuration
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.port = port;
	}

    protected void checkRequirements() throws Exception
	{
		try
		{
			// Throwable is caught so that Errors, not only Exceptions, from creating the handle
			// reach the caller as a checked Exception carrying the message text.
			this.jd2xxHandle = new JD2XX();
		}
		catch (Throwable t)
		{
			throw new Exception("Error creating USB communication: " + t.getMessage());
		}
	}

    /**
	 * get the number of bytes available at the rx buffer of USB communication
	 * 
	 * @throws Exception
	 * @return number of bytes ready to be available
	 */
    @Override
	public int getRxAvailable() throws Exception
	{
		return this.jd2xxHandle.getQueueStatus();
	}

    /**
	 * check if any bytes are available at the rx buffer of USB communication
	 * 
	 * @return true if one or more bytes are available
	 * @throws Exception
	 */
    @Override
	public boolean isRxAvailable() throws Exception
	{
		return this.jd2xxHandle.getQueueStatus() > 0;
	}

    @Override
	public void fopen() throws IOException
	{
		// Each open replaces the constructor's handle with a fresh one. The port is opened before
		// baudrate, line format and timeouts are set on it.
		this.jd2xxHandle = new JD2XX();
		this.jd2xxHandle.open(this.port);
		this.jd2xxHandle.setBaudRate(this.baudrate);
		this.jd2xxHandle.setDataCharacteristics(this.databits.getDriverValue(), this.stopbits.getDriverValue(),
				this.parity.getDriverValue());
		// The same timeout in ms applies to both reads and writes.
		this.jd2xxHandle.setTimeouts(this.timeout, this.timeout);

		// The streams wrap the handle only once it is configured, and fread and fwrite go through
		// them.
		this.outs = new JD2XXOutputStream(this.jd2xxHandle);
		this.ins = new JD2XXInputStream(this.jd2xxHandle);
	}

    /**
	 * close connection to the jd2xx port
	 */
    @Override
	public void fclose()
	{
		// Before fopen, or after an fopen that failed once the port was open, the streams are still
		// null, and the handle is closed all the same.
		try
		{
			if (this.ins != null)
			{
				this.ins.close();
				this.outs.close();
			}
			this.jd2xxHandle.close();
		}
		catch (Exception e)
		{
			// errors on close are ignored
		}
	}

    @Override
	public int fread() throws IOException
	{
		try
		{
			return this.ins.read();
		}
		catch (IOException myEx)
		{
			// Every read error becomes "TimeOut", and the original exception is not attached.
			throw new IOException("TimeOut");
		}
	}

    @Override
	public int[] fread(int bytes2read) throws IOException
	{
		// Zero is rejected here. A negative length fails at the array allocation with
		// NegativeArraySizeException.
		if (bytes2read == 0)
		{
			throw new IllegalArgumentException("USB: Read Length Zero not allowed");
		}

		int[] rcvData = new int[bytes2read];

		// Bytes are read one at a time, and an exception part way discards the bytes already read.
		for (int i = 0; i < bytes2read; i++)
		{
			try
			{
				rcvData[i] = this.ins.read();
			}
			catch (IOException myEx)
			{
				throw new IOException("TimeOut");
			}
		}

		return rcvData;
	}

    @Override
	public void fwrite(int data2write) throws IOException
	{
		this.outs.write(data2write);
	}

    @Override
	public void fwrite(int[] data2write) throws IOException
	{
		byte[] tmp = new byte[data2write.length];
		for (int i = 0; i < data2write.length; i++)
		{
			// Only the low 8 bits of each value are sent, e.g. 300 goes out as 44.
			tmp[i] = (byte) data2write[i];
		}
		this.outs.write(tmp);
	}

    @Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		// Exporting HwInterface object
		xmlWriter.writeStartElement(this.getClass().getSuperclass().getSimpleName());

		// Each setting is written as a child element with its value as text, enums as their driver
		// values.
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());

		// Exporting the Baudrate
		xmlWriter.writeStartElement(XML_BAUDRATE);
		xmlWriter.writeCharacters(Integer.toString(this.baudrate));
		xmlWriter.writeEndElement();

		// Exporting the Databits
		xmlWriter.writeStartElement(XML_DATABITS);
		xmlWriter.writeCharacters(Integer.toString(this.databits.getDriverValue()));
		xmlWriter.writeEndElement();

		// Exporting the Parity
		xmlWriter.writeStartElement(XML_PARITY);
		xmlWriter.writeCharacters(Integer.toString(this.parity.getDriverValue()));
		xmlWriter.writeEndElement();

		// Exporting the Stopbits
		xmlWriter.writeStartElement(XML_STOPBITS);
		xmlWriter.writeCharacters(Integer.toString(this.stopbits.getDriverValue()));
		xmlWriter.writeEndElement();

		// Exporting the Port
		xmlWriter.writeStartElement(XML_PORT);
		xmlWriter.writeCharacters(Integer.toString(this.port));
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
	}

    @Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception
	{
		// Getting the USB.HwInterface Tag
		xmlReader.next();

		// The reader is now on the first child start element, which assumes no whitespace between
		// elements, as obj2xml writes none. Children may come in any order.
		while (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT)
		{
			// matches() takes a regular expression, but these tag names hold no special
			// characters, so this is an exact name match.
			if (xmlReader.getLocalName().matches(XML_BAUDRATE))
			{
				// This moves to the text content. A non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				xmlReader.next();
				this.baudrate = Integer.valueOf(xmlReader.getText());
			}
			else if (xmlReader.getLocalName().matches(XML_DATABITS))
			{
				xmlReader.next();
				this.databits = Databits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			}
			else if (xmlReader.getLocalName().matches(XML_PARITY))
			{
				xmlReader.next();
				this.parity = Parity.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			}
			else if (xmlReader.getLocalName().matches(XML_STOPBITS))
			{
				xmlReader.next();
				this.stopbits = Stopbits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			}
			else if (xmlReader.getLocalName().matches(XML_PORT))
			{
				xmlReader.next();
				this.port = Integer.valueOf(xmlReader.getText());
			}

			// The first step passes the text to the child's end element. The second reaches the
			// next child's start element, or the HwInterface end element, which ends the loop.
			xmlReader.next();
			xmlReader.next();
		}

		// This steps past the HwInterface end element.
		xmlReader.next();
	}

    @Override
	public String toString()
	{
		String EOL = System.getProperty("line.separator");
		StringBuilder str = new StringBuilder();

		str.append("USB-FTDI configuration parameters:" + EOL);
		str.append("----------------------------------" + EOL);

		str.append("Baudrate: " + this.baudrate + EOL);
		// Enums print by name here (BITS_8), while obj2xml writes driver values (8).
		str.append("Databits: " + this.databits + EOL);
		str.append("Parity:   " + this.parity + EOL);
		str.append("Stopbits: " + this.stopbits + EOL);
		str.append("Port:     " + this.port + EOL);

		return str.toString();
	}

    /**
	 * get read timeout in ms
	 *
	 * @return timeout in ms
	 */
    @Override
	public int getTimeOut()
	{
		// This returns the stored value without asking the driver.
		return this.timeout;
	}

    /**
	 * set the time out when reading from usb connection
	 *
	 * @param newTimeOut
	 *        timeout in ms
	 */
    @Override
	public void setTimeOut(int newTimeOut) throws Exception
	{
		// This needs the handle from the constructor or fopen, and fopen reapplies the stored
		// value.
		this.jd2xxHandle.setTimeouts(newTimeOut, newTimeOut);
		this.timeout = newTimeOut;
	}

    /**
	 * get the baudrate set for the usb connection
	 * 
	 * @return the baudrate
	 */
    public int getBaudRate()
	{
		return this.baudrate;
	}

    /**
	 * get the number of data bits each packet contains
	 *
	 * @deprecated driver dependent constant, use {@link #getDatabits()}
	 * @return the number of data bits
	 */
    @Deprecated
	public int getDataBits()
	{
		return this.getDatabits().getDriverValue();
	}

    public Databits getDatabits()
	{
		return this.databits;
	}

    /**
	 * get the number of stop bits used for communication
	 *
	 * @deprecated driver dependent constant, use {@link #getStopbits()}
	 * @return the number of stop bits
	 */
    @Deprecated
	public int getStopBits()
	{
		// This returns the driver value, not the legacy numbering, so an object built with
		// stopbits 3 returns 1 here.
		return this.getStopbits().getDriverValue();
	}

    public Stopbits getStopbits()
	{
		return this.stopbits;
	}

    /**
	 * get the parity checking mode which is used for communication
	 *
	 * @deprecated driver dependent constant, use {@link #getParityMode()}
	 * @return the parity checking mode which is used for communication
	 */
    @Deprecated
	public int getParity()
	{
		return this.getParityMode().getDriverValue();
	}

    public Parity getParityMode()
	{
		return this.parity;
	}

    /**
	 * get the port which is used for the communication.
	 *
	 * @return the port
	 */
    public int getPort()
	{
		return this.port;
	}

    /**
	 * static helper method which returns the currently connected USB devices
	 *
	 * @return number of connected devices
	 */
    public static int getConnectedDevices()
	{
		// A separate handle, independent of any instance, is used only to count devices, and
		// createDeviceInfoList's result is returned unchanged.
		JD2XX handle = new JD2XX();
		return handle.createDeviceInfoList();
	}
}
