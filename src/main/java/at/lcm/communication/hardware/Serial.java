package at.lcm.communication.hardware;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

/**
 * Class that is used to control the Serial interface. Step 1:Use a new instance
 * to configure the Serial interface (Baud Rate, Data Bits, Parity, Stop Bits,
 * Port). Step 2:Then call fopen. Step 3:Use fwrite and fread to communicate via
 * Serial bus Step 4:End connection by calling fclose.
 * 
 */
public class Serial extends HwInterface {

	private static final String XML_BAUDRATE = "Baudrate";
	private static final String XML_DATABITS = "Databits";
	private static final String XML_PARITY = "Parity";
	private static final String XML_STOPBITS = "Stopbits";
	private static final String XML_PORT = "Port";
	private static final String XML_FLOWCONTROL = "FlowControl";

	private CommPort connection;

	private int baudrate;
	private Databits databits;
	private Parity parity;
	private Stopbits stopbits;
	private String portName;
	private FlowControl flowcontrol;

	private InputStream input;
	private OutputStream output;
	private int timeout;
	private int setupTimeout;

	/**
	 * No flow control <br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int FLOWCONTROL_NONE = 0;

	/**
	 * Software flow control <br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int FLOWCONTROL_XONXOFF = 12;

	/**
	 * Hardware flow control (RTS/CTS)<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int FLOWCONTROL_CTSRTS = 3;

	/**
	 * Parity NONE<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int PARITY_NONE = 0;

	/**
	 * Parity ODD<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int PARITY_ODD = 1;

	/**
	 * Parity EVEN<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int PARITY_EVEN = 2;

	/**
	 * Parity SPACE<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int PARITY_SPACE = 4;

	/**
	 * Parity MARK<br>
	 * Interface value: {@value}
	 */
	@Deprecated
	public static final int PARITY_MARK = 3;

	public enum FlowControl {
		/**
		 * The driver values equal the deprecated FLOWCONTROL_* constants and are passed unchanged
		 * to setFlowControlMode.
		 */
		NONE(0, "none"), RTSCTS(3, "rtscts"), XONXOFF(12, "xonxoff");

		private final int drvValue;
		private final String strValue;

		private FlowControl(int drvValue, String strvalue) {
			this.drvValue = drvValue;
			this.strValue = strvalue;
		}

		/**
		 * Returns null when no constant has the given driver value. Callers must handle that
		 * themselves.
		 */
		public static FlowControl fromDriverValue(int drvValue) {
			for (FlowControl flowControl : FlowControl.values()) {
				if (flowControl.drvValue == drvValue) {
					return flowControl;
				}
			}

			return null;
		}

		/**
		 * Returns null for an unknown or null name. Matching ignores case.
		 */
		public static FlowControl fromStringValue(String value) {
			for (FlowControl flowControl : FlowControl.values()) {
				if (flowControl.strValue.equalsIgnoreCase(value)) {
					return flowControl;
				}
			}

			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	public enum Parity {
		NONE(0, "none"), ODD(1, "odd"), EVEN(2, "even"), SPACE(4, "space"), MARK(3, "mark");

		private final int drvValue;
		private final String strValue;

		private Parity(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Parity fromDriverValue(int drvValue) {
			for (Parity parity : Parity.values()) {
				if (parity.drvValue == drvValue) {
					return parity;
				}
			}

			return null;
		}

		public static Parity fromStringValue(String value) {
			for (Parity parity : Parity.values()) {
				if (parity.strValue.equalsIgnoreCase(value)) {
					return parity;
				}
			}

			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	public enum Stopbits {
		/**
		 * The driver takes an int, so 1.5 stop bits is coded as 3. The text form "1.5" is used
		 * only for parsing.
		 */
		STOPBITS_1(1, "1"), STOPBITS_1_5(3, "1.5"), STOPBITS_2(2, "2");

		private final int drvValue;
		private final String strValue;

		private Stopbits(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Stopbits fromDriverValue(int drvValue) {
			for (Stopbits stopbits : Stopbits.values()) {
				if (stopbits.drvValue == drvValue) {
					return stopbits;
				}
			}

			return null;
		}

		public static Stopbits fromStringValue(String value) {
			for (Stopbits stopbits : Stopbits.values()) {
				if (stopbits.strValue.equals(value)) {
					return stopbits;
				}
			}

			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	public enum Databits {
		BITS_5(5, "5"), BITS_6(6, "6"), BITS_7(7, "7"), BITS_8(8, "8");

		private int drvValue;
		private String strValue;

		private Databits(int drvValue, String strValue) {
			this.drvValue = drvValue;
			this.strValue = strValue;
		}

		public static Databits fromDriverValue(int drvValue) {
			for (Databits databits : Databits.values()) {
				if (databits.drvValue == drvValue) {
					return databits;
				}
			}

			return null;
		}

		/**
		 * Exact, case-sensitive match. Null or unknown text returns null.
		 */
		public static Databits fromString(String value) {
			for (Databits databits : Databits.values()) {
				if (databits.strValue.equals(value)) {
					return databits;
				}
			}

			return null;
		}

		public int getDriverValue() {
			return drvValue;
		}
	}

	/**
	 * Creates the Serial class with default values for Baudrate (115200), Data
	 * bits (8), Stopbits (1), Parity (NONE), Flow control (NONE) and an empty
	 * port name.
	 * 
	 * @throws IOException
	 */
	public Serial() throws IOException {
		// The default has an empty port name, so a port must be supplied, for example through
		// xml2obj, before fopen.
		this(115200, Databits.BITS_8, Parity.NONE, Stopbits.STOPBITS_1, "", FlowControl.NONE);
	}

	/**
	 * Creates the Serial class. Valid parity values are: PARITY_NONE,
	 * PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE.<br>
	 * Flow control option is set to None.
	 * 
	 * @param baudrate
	 *            Desired baudrate
	 * @param databits
	 *            Number of data bits
	 * @param parity
	 *            Parity of communication
	 * @param stopbits
	 *            Number of stop bits
	 * @param port
	 *            Serial port (always a windows numerated COM port, e.g. 3 for
	 *            COM3)
	 * @throws IOException
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, int port) throws IOException {
		// An unknown parity code becomes a null Parity here rather than an error.
		this(baudrate, databits, Parity.fromDriverValue(parity), stopbits, getWindowsPortName(port),
				FlowControl.NONE);
	}

	/**
	 * Creates the Serial class. Valid parity values are: PARITY_NONE,
	 * PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE.<br>
	 * Flow control option is set to None.
	 * 
	 * @param baudrate
	 *            Desired baudrate
	 * @param databits
	 *            Number of data bits
	 * @param parity
	 *            Parity of communication
	 * @param stopbits
	 *            Number of stop bits
	 * @param portIdentifier
	 *            Serial port name (e.g. COM3)
	 * @throws IOException
	 * @see #Serial(int, int, int, int, int)
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, String portIdentifier) throws IOException {
		this(baudrate, databits, Parity.fromDriverValue(parity), stopbits, portIdentifier, FlowControl.NONE);
	}

	/**
	 * Creates the Serial class. Valid parity values are: PARITY_NONE,
	 * PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE.<br>
	 * Valid flow control values are: FLOWCONTROL_NONE, FLOWCONTROL_CTSRTS,
	 * FLOWCONTROL_XONXOFF
	 * 
	 * @param baudrate
	 *            Desired baudrate
	 * @param databits
	 *            Number of data bits
	 * @param parity
	 *            Parity of communication
	 * @param stopbits
	 *            Number of stop bits
	 * @param port
	 *            Serial port (always a windows numerated COM port, e.g. 3 for
	 *            COM3)
	 * @param flowcontrol
	 *            Flow control mode
	 * @throws IOException
	 * @see #FLOWCONTROL_NONE
	 * @see #FLOWCONTROL_CTSRTS
	 * @see #FLOWCONTROL_XONXOFF
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, int port, int flowcontrol) throws IOException {
		this(baudrate, databits, Parity.fromDriverValue(parity), stopbits, getWindowsPortName(port),
				FlowControl.fromDriverValue(flowcontrol));
	}

	/**
	 * Creates the Serial class. Valid parity values are: PARITY_NONE,
	 * PARITY_ODD, PARITY_EVEN, PARITY_MARK, PARITY_SPACE.<br>
	 * Valid flow control values are: FLOWCONTROL_NONE, FLOWCONTROL_CTSRTS,
	 * FLOWCONTROL_XONXOFF
	 * 
	 * @param baudrate
	 *            Desired baudrate
	 * @param databits
	 *            Number of data bits
	 * @param parity
	 *            Parity of communication
	 * @param stopbits
	 *            Number of stop bits
	 * @param portIdentifier
	 *            Serial port name (e.g. COM3)
	 * @param flowcontrol
	 *            Flow control mode
	 * @throws IOException
	 * @see #FLOWCONTROL_NONE
	 * @see #FLOWCONTROL_CTSRTS
	 * @see #FLOWCONTROL_XONXOFF
	 */
	@Deprecated
	public Serial(int baudrate, int databits, int parity, int stopbits, String portIdentifier, int flowcontrol)
			throws IOException {
		this(baudrate, databits, Parity.fromDriverValue(parity), stopbits, portIdentifier,
				FlowControl.fromDriverValue(flowcontrol));
	}

	/**
	 * Creates the Serial class.<br>
	 * Flow control option is set to None.
	 * 
	 * @param baudrate
	 *            Desired baudrate
	 * @param databits
	 *            Number of data bits
	 * @param parity
	 *            Parity of communication
	 * @param stopbits
	 *            Number of stop bits
	 * @param portName
	 *            Serial port name (e.g. COM3)
	 * @throws IOException
	 */
	@Deprecated
	public Serial(int baudrate, int databits, Parity parity, int stopbits, String portName) throws IOException {
		this(baudrate, Databits.fromDriverValue(databits), parity, Stopbits.fromDriverValue(stopbits), portName,
				FlowControl.NONE);
	}

	public Serial(int baudrate, Databits databits, Parity parity, Stopbits stopbits, String portName)
			throws IOException {
		this(baudrate, databits, parity, stopbits, portName, FlowControl.NONE);
	}

	@Deprecated
	public Serial(int baudrate, int databits, Parity parity, int stopbits, String portName, FlowControl flowcontrol)
			throws IOException {
		this(baudrate, Databits.fromDriverValue(databits), parity, Stopbits.fromDriverValue(stopbits), portName,
				flowcontrol);
	}

	/**
	 * Arguments are stored unvalidated. A null enum, which the deprecated int constructors produce
	 * for unknown codes, only shows up later in fopen, obj2xml or toString.
	 */
	public Serial(int baudrate, Databits databits, Parity parity, Stopbits stopbits, String portName,
			FlowControl flowcontrol) throws IOException {
		// Store communication parameters
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.portName = portName;
		this.flowcontrol = flowcontrol;
		// Standard timeout value
		this.timeout = 1000;
		this.setupTimeout = 1000;

		// Check if the requirements are fulfilled
		this.checkRequirements();
	}

	/**
	 * Constructor
	 * 
	 * @param strBaudrate
	 * @param strDatabits
	 * @param strParity
	 * @param strStopbits
	 * @param strPortName
	 * @param strFlowControl
	 * @throws Exception
	 */
	public Serial(String strBaudrate, String strDatabits, String strParity, String strStopbits, String strPortName,
			String strFlowControl) throws Exception {
		// Baudrate (accept all values)
		int baudrate;
		// Any int is accepted as baud rate, including 0 or negative values.
		try {
			baudrate = Integer.parseInt(strBaudrate);
		} catch (NumberFormatException e) {
			throw new Exception("Invalid Baud rate value '" + strBaudrate + "'");
		}

		// Databits
		Databits databits = Databits.fromString(strDatabits);
		if (databits == null) {
			throw new Exception("Invalid Data bits value '" + strDatabits + "'");
		}

		// Parity
		Parity parity = Parity.fromStringValue(strParity);
		if (parity == null) {
			throw new Exception("Invalid Parity value '" + strParity + "'");
		}

		// Stopbits
		Stopbits stopbits = Stopbits.fromStringValue(strStopbits);
		if (stopbits == null) {
			throw new Exception("Invalid Stop bits value '" + strStopbits + "'");
		}

		// Flow control
		FlowControl flowcontrol = FlowControl.fromStringValue(strFlowControl);
		if (flowcontrol == null) {
			throw new Exception("Invalid Flow Control value '" + strFlowControl + "'");
		}

		// Port name
		String portName;
		// Names starting with "com" in any case are upper-cased, so "com3" becomes "COM3". Other
		// names keep their case.
		if (strPortName.toLowerCase().startsWith("com")) {
			portName = strPortName.toUpperCase();
		} else {
			portName = strPortName;
		}

		// Store communication parameters
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.stopbits = stopbits;
		this.portName = portName;
		this.flowcontrol = flowcontrol;
		// Standard timeout value
		this.timeout = 1000;
		this.setupTimeout = 1000;

		// Check if the requirements are fulfilled
		this.checkRequirements();
	}

	/**
	 * Checks all requirements are fulfilled to interface.
	 * 
	 * @throws IOException
	 */
	protected void checkRequirements() throws IOException {

		// Throwable is caught so that linkage errors from a missing native driver are also
		// reported as IOException. Only driver loading is checked here, not the stored settings.
		logger.entry();

		try {
			// Check if the RxTx drivers are installed correctly by searching
			// for the available port names
			Serial.getPortNames();
		} catch (Throwable t) {
			throw logger.throwing(new IOException("Serial driver initialization error"));
		}

		logger.exit();
	}

	@Override
	public String toString() {
		String EOL = System.getProperty("line.separator");
		StringBuilder str = new StringBuilder();
		str.append("Serial configuration parameters:" + EOL);
		str.append("--------------------------------" + EOL);
		str.append("Baudrate: " + this.baudrate + EOL);
		str.append("Databits: " + this.databits + EOL);
		str.append("Parity:   " + this.parity + EOL);
		str.append("Stopbits: " + this.stopbits + EOL);
		str.append("Port:     " + this.portName + EOL);
		return str.toString();
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		// The element is named after the superclass, and the concrete class goes in the "object"
		// attribute.
		xmlWriter.writeStartElement(this.getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		// Write baudrate to xml file
		xmlWriter.writeStartElement(XML_BAUDRATE);
		xmlWriter.writeCharacters(Integer.toString(this.baudrate));
		xmlWriter.writeEndElement();
		// Write databits to xml file
		xmlWriter.writeStartElement(XML_DATABITS);
		// Each setting is written as its driver value, which xml2obj reads back through
		// fromDriverValue. The two methods must stay in step.
		xmlWriter.writeCharacters(Integer.toString(databits.getDriverValue()));
		xmlWriter.writeEndElement();
		// Write parity to xml file
		xmlWriter.writeStartElement(XML_PARITY);
		xmlWriter.writeCharacters(Integer.toString(this.parity.getDriverValue()));
		xmlWriter.writeEndElement();
		// Write stopbits to xml file
		xmlWriter.writeStartElement(XML_STOPBITS);
		xmlWriter.writeCharacters(Integer.toString(this.stopbits.getDriverValue()));
		xmlWriter.writeEndElement();
		// Write port name to xml file
		xmlWriter.writeStartElement(XML_PORT);
		xmlWriter.writeCharacters(this.portName);
		xmlWriter.writeEndElement();
		// Write flow control mode to xml file
		xmlWriter.writeStartElement(XML_FLOWCONTROL);
		xmlWriter.writeCharacters(Integer.toString(this.flowcontrol.getDriverValue()));
		xmlWriter.writeEndElement();
		// Close class element
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// The reader must be positioned on this object's start element. This first step moves to
		// the first child element, and the loop expects no whitespace text between elements.
		xmlReader.next();

		// Read all values from the xml stream reader until end of this class is
		// reached
		while (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
			// matches() takes a regular expression, but the element names contain no
			// metacharacters, so this acts as an exact name comparison.
			if (xmlReader.getLocalName().matches(XML_BAUDRATE)) {
				xmlReader.next();
				this.baudrate = Integer.valueOf(xmlReader.getText());
			} else if (xmlReader.getLocalName().matches(XML_DATABITS)) {
				xmlReader.next();
				// The XML holds driver values, not the enum strings. A code with no matching
				// constant leaves the field null, and non-numeric text throws
				// NumberFormatException.
				this.databits = Databits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().matches(XML_PARITY)) {
				xmlReader.next();
				this.parity = Parity.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().matches(XML_STOPBITS)) {
				xmlReader.next();
				this.stopbits = Stopbits.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			} else if (xmlReader.getLocalName().matches(XML_PORT)) {
				xmlReader.next();
				String portName = xmlReader.getText();
				try {
					// A purely numeric port, as older files store it, becomes a COM name: "4"
					// gives "COM4". Any other text is kept as the port name.
					int portNumber = Integer.valueOf(portName);
					this.portName = getWindowsPortName(portNumber);
				} catch (NumberFormatException e) {
					this.portName = portName;
				}
			} else if (xmlReader.getLocalName().matches(XML_FLOWCONTROL)) {
				xmlReader.next();
				this.flowcontrol = FlowControl.fromDriverValue(Integer.valueOf(xmlReader.getText()));
			}
			// These two steps move from the value text to the child's end element and then to the
			// next child's start element. Any other event in that position ends the loop.
			xmlReader.next();
			xmlReader.next();
		}

		// Steps past this object's closing element so the caller continues after it.
		xmlReader.next();
	}

	/**
	 * Opens the connection to the Serial bus. Class just needs to be configured
	 * (constructor call).
	 * 
	 * @throws IOException
	 */
	@Override
	public void fopen() throws IOException {
		logger.entry();
		// Check if the connection was already opened
		if (null != this.connection) {
			logger.warn("Connection already open");
			throw new IOException("Connection already open");
		}
		try {
			// Port identifier for the selected COM port
			CommPortIdentifier tmpIdentifier;
			// Serial port for the selected COM port
			SerialPort tmpSerialPort;

			// Connection setup string
			String connectionName = getClass().getName();
			// Create a new port identifier for the given port
			tmpIdentifier = CommPortIdentifier.getPortIdentifier(this.portName);
			// Create the connection to the given port
			logger.debug("Opening connection");
			// setupTimeout is the number of ms open() waits for another owner to release the port
			// before it fails with PortInUseException.
			connection = tmpIdentifier.open(connectionName, this.setupTimeout);

			// Create the Serial port for this connection
			tmpSerialPort = (SerialPort) this.connection;
			// Set the parameters for this connection
			tmpSerialPort.setSerialPortParams(this.baudrate, this.databits.getDriverValue(),
					this.stopbits.getDriverValue(), this.parity.getDriverValue());
			// Enable flow control mode
			tmpSerialPort.setFlowControlMode(this.flowcontrol.getDriverValue());

			// With a receive timeout set, a read that gets no byte within timeout ms returns -1
			// instead of blocking. fread depends on this to report a timeout.
			this.connection.enableReceiveTimeout(this.timeout);
			// DTR is raised only after the port is configured. fclose lowers it again before
			// closing.
			this.setDTR(true);

		} catch (NoSuchPortException nspe) {
			throw logger.throwing(Level.WARN,
					new IOException("Port '" + this.portName + "' does not exist on this system", nspe.getCause()));
		} catch (PortInUseException piue) {
			throw logger.throwing(Level.WARN, new IOException("Port '" + this.portName + "' is in use", piue.getCause()));
		} catch (Exception e) {
			// Configuration failed after the port was opened, so it is closed and the connection
			// cleared. isOpen() then reports false and fopen may be called again.
			connection.close();
			connection = null;
			throw logger.throwing(new IOException("Other error", e.getCause()));
		}

		// Streams are fetched only after every setting has succeeded. Reads and writes before this
		// point would find them null.
		this.input = this.connection.getInputStream();
		this.output = this.connection.getOutputStream();

		logger.exit();
	}

	/**
	 * Returns how many bytes are available to read.
	 * 
	 * @return an integer value with the number of bytes available to read
	 * @throws IOException
	 *             when amount of available bytes to read is not readable
	 */
	@Override
	public int getRxAvailable() throws IOException {

		return this.input.available();
	}

	/**
	 * Checks if bytes are available for receive.
	 * 
	 * @return a boolean value true when at least one byte is available to read
	 * @throws IOException
	 *             When amount of available bytes to read is not readable
	 */
	@Override
	public boolean isRxAvailable() throws IOException {
		return (this.getRxAvailable() > 0);
	}

	/**
	 * Closes the connection to the Serial bus.
	 */
	@Override
	public void fclose() {

		logger.entry();
		logger.info("Closing connection");
		// Safe to call when nothing is open, because it only logs a warning then.
		if (this.connection != null) {
			this.setDTR(false);

			// The port is closed before its streams, and each stream's close failure is only
			// logged, so the other stream is still closed.
			this.connection.close();
			if (null != this.input) {
				try {
					this.input.close();
				} catch (IOException e) {
					logger.catching(Level.WARN, e);
				}
			} else {
				logger.warn("InputSteam not opened");
			}
			if (null != this.output) {
				try {
					this.output.close();
				} catch (IOException e) {
					logger.catching(Level.WARN, e);
				}
			} else {
				logger.warn("OutputSteam not opened");
			}
			// Clearing the fields makes isOpen() false and lets fopen open the port again.
			this.input = null;
			this.output = null;
			this.connection = null;
		} else {
			logger.warn("Connection not open");
		}

		logger.exit();
	}

	/**
	 * Writes one integer data byte to the Serial bus.
	 * 
	 * @param data2write
	 *            Data byte
	 * 
	 * @throws IOException
	 *             when this function is called and no connection was opened
	 */
	@Override
	public void fwrite(int data2write) throws IOException {
		logger.entry(data2write);
		// Writes require fopen to have succeeded, which also set the output stream.
		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}
		// OutputStream.write(int) sends only the low 8 bits of the value.
		this.output.write(data2write);
		logger.exit();
	}

	/**
	 * Writes a packet of data to the Serial bus.
	 * 
	 * @param data2write
	 *            Data bytes
	 * 
	 * @throws IOException
	 *             when this function is called and no connection was opened
	 */
	@Override
	public void fwrite(int[] data2write) throws IOException {
		logger.entry(data2write);
		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}
		byte[] tmp = new byte[data2write.length];
		logger.debug("Converting integer to byte");
		for (int i = 0; i < data2write.length; i++) {
			// Only the low 8 bits are sent: 0x1FF and -1 both become 0xFF, and 256 becomes 0.
			tmp[i] = (byte) data2write[i];
		}

		this.output.write(tmp);
		logger.exit();
	}

	@Override
	public int fread() throws IOException {
		logger.entry();
		// fread(1) returns exactly one element or throws, so index 0 always exists.
		return logger.exit(this.fread(1)[0]);
	}

	/**
	 * Reads a packet of bytes from the Serial bus.
	 * 
	 * @param bytes2read
	 *            Number of bytes to read from the Serial bus
	 * @throws IOException
	 *             Reading was not successful or there is no connection open.
	 */
	@Override
	public int[] fread(int bytes2read) throws IOException {
		logger.entry(bytes2read);
		if (this.connection == null) {
			logger.warn("Connection not opened");
			throw new IOException("Connection not opened");
		}
		int[] rcvData;
		// A positive count reads exactly that many bytes. Each read may wait up to the timeout, so
		// 10 bytes can take up to 10 timeouts. Values returned are 0 to 255.
		if (bytes2read > 0) {
			rcvData = new int[bytes2read];
			for (int i = 0; i < bytes2read; i++) {
				rcvData[i] = this.input.read();
				// On timeout the bytes already read in this call are discarded with the exception.
				if (rcvData[i] == -1) {
					// Special byte -1 indicates an timeout
					throw logger.throwing(Level.WARN, new IOException("Timeout"));
				}
			}
		} else {
			// Read all available bytes including the first
			List<Integer> rcvRawData = new LinkedList<Integer>();
			logger.debug("Reading first byte");
			// For a count of 0 or less, the first byte waits up to the timeout. After that only
			// bytes already buffered are taken, without waiting, so the result holds at least one
			// byte. Bytes arriving afterwards stay for the next call.
			rcvRawData.add(this.input.read());
			if (rcvRawData.get(0) == -1) {
				// Special byte -1 indicates an timeout
				throw logger.throwing(Level.WARN, new IOException("Timeout"));
			}
			logger.debug("Reading until no bytes are available");
			while (input.available() != 0) {
				rcvRawData.add(this.input.read());
			}

			// Create int array for all received bytes
			rcvData = new int[rcvRawData.size()];
			for (int i = 0; i < rcvData.length; i++) {
				rcvData[i] = rcvRawData.get(i);
			}
		}

		// Return received bytes
		return logger.exit(rcvData);
	}

	/**
	 * Creates an Array with all the currently available Serial interfaces the
	 * class located in the RxTx library created.
	 * 
	 * @return An Array with available system serial port numbers
	 * @deprecated use {@link #getPortNames()}
	 */
	@Deprecated
	public static String[] getPortNumbers() {

		logger.entry();
		String[] strPortNames = null;
		List<String> listPortNames = new LinkedList<String>();
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier pid = null;
		logger.debug("Collecting port numbers");
		while (portIdentifiers.hasMoreElements()) {
			pid = (CommPortIdentifier) portIdentifiers.nextElement();
			if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				// Add only the number of the port to the list
				logger.debug("Add port identifier {}", pid.getName());
				// Drops the first three characters, so "COM12" gives "12". Names shorter than
				// three characters throw.
				listPortNames.add(pid.getName().substring(3));
			}
		}
		strPortNames = new String[listPortNames.size()];
		return logger.exit(listPortNames.toArray(strPortNames));
	}

	/**
	 * Returns a list of all available port names.
	 * 
	 * @return a String array with all available port names
	 */
	public static String[] getPortNames() {
		logger.debug("Collecting port numbers");
		// Only serial ports are listed, and the array is empty when there are none. Any driver
		// error propagates, which checkRequirements relies on.
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		List<String> portNameList = new LinkedList<String>();

		while (portIdentifiers.hasMoreElements()) {
			CommPortIdentifier identifier = (CommPortIdentifier) portIdentifiers.nextElement();
			if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				logger.debug("Add port identifier {}", identifier.getName());
				portNameList.add(identifier.getName());
			}
		}

		String[] portNames = new String[portNameList.size()];
		portNameList.toArray(portNames);

		return portNames;
	}

	/**
	 * Returns the windows port name as a string() with port number (plus COM)
	 * 
	 * @param portNumber
	 *            Port number
	 * @return a string with the windows COM[portnumber] value, e.g. COM4
	 */
	private static String getWindowsPortName(int portNumber) {

		// No range check is made: 3 gives "COM3", and -1 gives "COM-1".
		return "COM" + Integer.toString(portNumber);
	}

	/**
	 * Sets the communication timeout value for the Serial connection.
	 * 
	 * @param timeout
	 *            Milliseconds after which the Serial library reports a timeout
	 *            during communication
	 * @throws Exception
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {

		// When the port is open the new timeout applies at once. Otherwise it is used at the next
		// fopen.
		this.timeout = timeout;
		if (this.connection != null) {
			this.connection.enableReceiveTimeout(timeout);
		}
	}

	/**
	 * Sets the connection setup timeout value for the Serial connection.
	 * 
	 * @param timeout
	 *            Milliseconds after which the Serial library reports a timeout,
	 *            when a serial port is already in use by another application.
	 */
	public void setSetupTimeout(int timeout) {

		// Takes effect only at the next fopen, and has no effect on a connection that is already
		// open.
		this.setupTimeout = timeout;
	}

	/**
	 * Returns the communication timeout value in ms for the Serial connection.
	 * 
	 * @return An integer with the communication timeout value
	 */
	@Override
	public int getTimeOut() {

		return this.timeout;
	}

	/**
	 * Returns the connection timeout value in ms for the Serial connection.
	 * 
	 * @return An integer with the connection setup timeout value
	 */
	public int getSetupTimeout() {
		return this.setupTimeout;
	}

	/**
	 * Returns the set baudrate of the Serial connection.
	 * 
	 * @return integer with current baudrate.
	 */
	public int getBaudRate() {

		return this.baudrate;
	}

	/**
	 * Returns the set number of dataBits for the Serial connection
	 * 
	 * @deprecated use {@link #getDatabits()}
	 * @return integer with the databits setting
	 */
	@Deprecated
	public int getDataBits() {

		return this.getDatabits().getDriverValue();
	}

	public Databits getDatabits() {

		return this.databits;
	}

	/**
	 * Returns the set parity setting of the Serial connection.
	 * 
	 * @return the set parity.
	 */
	public Parity getParity() {

		return this.parity;
	}

	/**
	 * Returns the set stop bits setting of the Serial connection.
	 * 
	 * @deprecated use {@link #getStopbits()}
	 * @return an integer with the set amount of stop bits.
	 */
	@Deprecated
	public int getStopBits() {

		return this.getStopbits().getDriverValue();
	}

	public Stopbits getStopbits() {

		return this.stopbits;
	}

	/**
	 * Returns the currently used port on the Serial connection.
	 * 
	 * @return a string with the port name
	 */
	public String getPortName() {

		return this.portName;
	}

	/**
	 * Returns the windows portnumber if it's a windows portname
	 * 
	 * @deprecated For identification of windows COM ports (> COM9) use
	 *             {@link #getPortName()}
	 * @return an integer port number
	 */
	@Deprecated
	public int getPort() {

		int portNumber;
		// "COM12" gives 12, and names without the COM prefix give -1. A COM name followed by
		// non-digits throws NumberFormatException.
		if (this.portName.startsWith("COM")) {
			portNumber = Integer.valueOf(this.portName.replace("COM", ""));
		} else {
			portNumber = -1;
		}

		return portNumber;
	}

	/**
	 * Sets the Data Terminal Ready (DTR) signal of a port
	 * 
	 * @param enable
	 *            true sets the signal, false clears it
	 */
	private void setDTR(boolean enable) {
		// Needs an open connection, and the cast assumes a serial port.
		SerialPort port = (SerialPort) this.connection;
		port.setDTR(enable);
	}

	/**
	 * Gets the status of Data Set Ready signal from the connected device
	 * 
	 * @return true if the signal is set, otherwise false
	 */
	public boolean isDSR() {
		// Only meaningful while the port is open.
		SerialPort port = (SerialPort) this.connection;
		return port.isDSR();
	}

	/**
	 * Checks if the connection is already opened. Returns true if open,
	 * otherwise false.
	 * 
	 * @return True for open, false for closed connection.
	 */
	public boolean isOpen() {
		// The connection is non-null only between a successful fopen and fclose, or while fopen is
		// still running.
		return (this.connection != null);
	}
}
