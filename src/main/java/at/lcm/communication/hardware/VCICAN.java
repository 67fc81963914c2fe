package at.lcm.communication.hardware;

import de.ixxat.vci3.IVciDevice;
import de.ixxat.vci3.IVciDeviceManager;
import de.ixxat.vci3.IVciEnumDevice;
import de.ixxat.vci3.VciDeviceInfo;
import de.ixxat.vci3.VciServer;
import de.ixxat.vci3.bal.BalFeatures;
import de.ixxat.vci3.bal.IBalObject;
import de.ixxat.vci3.bal.can.CanBitrate;
import de.ixxat.vci3.bal.can.CanMessage;
import de.ixxat.vci3.bal.can.ICanChannel;
import de.ixxat.vci3.bal.can.ICanControl;
import de.ixxat.vci3.bal.can.ICanMessageReader;
import de.ixxat.vci3.bal.can.ICanMessageWriter;
import de.ixxat.vci3.bal.can.ICanSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

/**
 * This class implements a CAN driver which uses the VCI framework. It supports
 * IXXAT Compact Multi-Interface Adapters.
 * <p>
 * <b>Remark</b> the hardware driver isn't able to handle extended identifiers
 * 
 **/

public class VCICAN extends HwInterface {

	// FIXME : handle extended IDs

	private final static String XMLTAG_HWID = "HardwareID";
	private final static String XMLTAG_BAUDRATE = "Baudrate";
	private final static String XMLTAG_SOCKET = "Socket";
	private final static String XMLTAG_TXID = "TxID";
	private final static String XMLTAG_RXID = "RxID";
	private final static String XMLTAG_TIMEOUT = "Timeout";

	/** This enum represents the possible baudrates which can be configured. */
	public enum Baudrate {

		BAUDRATE_125K(125000),

		BAUDRATE_250K(250000),

		BAUDRATE_500K(500000),

		BAUDRATE_1M(1000000);

		int bitrate;

		Baudrate(final int bitrate) {

			this.bitrate = bitrate;
		}
	}

	/** The maximum number of data bytes in one CAN message. */
	private static final int MAXSIZE = 8;

	/** The VCI server object to use. */
	private static VciServer server = null;

	/** The device manager to use. */
	private static IVciDeviceManager devMgr = null;

	/** The in use IXXAT USB-to-CAN adapter. */
	private IVciEnumDevice enumDevice;

	/** Pointer to the actual used CAN-Device */
	private IVciDevice usedDevice;

	private IBalObject balDevice;
	private ICanControl canControl;
	private ICanChannel canChannel;
	private ICanSocket canSocket;
	private ICanMessageReader canMsgReader;
	private ICanMessageWriter canMsgWriter;

	private String hwId;
	private short socketNo;
	private Baudrate baudrate;

	private boolean isConnected;

	private int rxId;
	private int txId;
	private int timeout;

	private final List<Byte> buffer;

	public VCICAN() {

		this("HW000000");
	}

	public VCICAN(final String hwId) {

		this(hwId, Baudrate.BAUDRATE_125K);
	}

	public VCICAN(final String hwId, final Baudrate baudrate) {

		this(hwId, baudrate, (short) 0);
	}

	public VCICAN(final String hwId, final Baudrate baudrate, final short socketNo) {

		this(hwId, baudrate, socketNo, 0x7f1, 0x7f0);
	}

	public VCICAN(final String hwId, final Baudrate baudrate, final short socketNo,
		final int rxId, final int txId) {

		// The hook is an inner class and keeps this instance reachable until the JVM shuts down.
		// It passes false, so the shared static server and manager are released too. Failures are
		// only logged.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {

				try {
					dispose(false);
				}
				catch (Throwable t) {
					logger.catching(Level.WARN, t);
				}
			}
		});

		buffer = new ArrayList<Byte>();

		timeout = 3000;

		this.hwId = hwId;
		this.socketNo = socketNo;
		this.baudrate = baudrate;

		this.rxId = rxId;
		this.txId = txId;
	}

	@Override
	public void obj2xml(final XMLStreamWriter xmlWriter) throws Exception {

		// The element is named after the superclass. The "object" attribute records the concrete
		// class that xml2obj checks.
		xmlWriter.writeStartElement(getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", getClass().getSimpleName());

		xmlWriter.writeAttribute(XMLTAG_HWID, hwId);
		xmlWriter.writeAttribute(XMLTAG_BAUDRATE, baudrate.name());
		xmlWriter.writeAttribute(XMLTAG_SOCKET, Short.toString(socketNo));
		xmlWriter.writeAttribute(XMLTAG_TIMEOUT, Integer.toString(timeout));
		xmlWriter.writeAttribute(XMLTAG_TXID, Integer.toHexString(txId));
		xmlWriter.writeAttribute(XMLTAG_RXID, Integer.toHexString(rxId));

		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(final XMLStreamReader xmlReader) throws Exception {

		// Only an element whose "object" attribute names this class is read. Anything else leaves
		// every field unchanged.
		if (xmlReader.isStartElement()
			&& xmlReader.getAttributeValue(null, "object").equals(getClass().getSimpleName())) {

			hwId = xmlReader.getAttributeValue(null, XMLTAG_HWID);
			baudrate = Baudrate.valueOf(xmlReader.getAttributeValue(null, XMLTAG_BAUDRATE));
			socketNo = Short.valueOf(xmlReader.getAttributeValue(null, XMLTAG_SOCKET));
			timeout = Integer.valueOf(xmlReader.getAttributeValue(null, XMLTAG_TIMEOUT));
			// The IDs are parsed as hex to match obj2xml: 0x7f0 is stored as "7f0".
			txId = Integer.valueOf(xmlReader.getAttributeValue(null, XMLTAG_TXID), 16);
			rxId = Integer.valueOf(xmlReader.getAttributeValue(null, XMLTAG_RXID), 16);
			xmlReader.next();
		}
	}

	/*
	 * HwInterface#fopen()
	 */
	@Override
	public void fopen() throws IOException {

		final VciDeviceInfo[] devices = getDevices();

		for (VciDeviceInfo device : devices) {

			if (device.m_strUniqueHardwareId.equals(hwId)) {

				try {

					// This creates the server and manager only when they are null, so it is cheap
					// after getDevices has already run it.
					updateStaticInitializers();

					usedDevice = devMgr.OpenDevice(device.m_qwVciObjectId);
					balDevice = usedDevice.OpenBusAccessLayer();

					BalFeatures features = balDevice.GetFeatures();

					// only a socket of bus type 1 (CAN) is opened
					if (features.m_wBusSocketCount > socketNo
						&& features.m_awBusType[socketNo] == 1) {

						// interface 0: control, interface 2: socket
						canControl = (ICanControl) balDevice.OpenSocket(socketNo, 0);

						canSocket = (ICanSocket) balDevice.OpenSocket(socketNo, 2);

						canChannel = canSocket.CreateChannel(false);
						canChannel.Initialize(Short.MAX_VALUE, Short.MAX_VALUE);
						canChannel.Activate();

						canControl.InitLine(1, new CanBitrate(baudrate.bitrate));

						// Filter values are shifted left by one because bit 0 holds the RTR flag
						// (see addFilter(int, boolean)). With mask 0x0fff, bit 0 is compared too,
						// so only data frames with rxId pass. Example: rxId 0x7f1 gives code
						// 0xfe2.
						canControl.SetAccFilter(0x01, rxId << 1, 0x0fff);

						canControl.StartLine();

						// give the controller some time
						Thread.sleep(250);

						canMsgReader = canChannel.GetMessageReader();
						canMsgWriter = canChannel.GetMessageWriter();
					}
					else {

						throw new IOException("Socket " + socketNo + " of device '" + hwId + "' is no CAN socket");
					}

					isConnected = true;

					return;
				}
				catch (Throwable t) {

					// something goes wrong => log and report it
					logger.catching(Level.WARN, t);
					throw new IOException(t);
				}
			}
		}

		// Reached only when no enumerated device carries the configured hardware ID. A match
		// either returns or throws.
		if (usedDevice == null) {

			throw new IOException("Device '" + hwId + "' not found");
		}
	}

	/*
	 * HwInterface#fclose()
	 */
	@Override
	public void fclose() throws IOException {

		try {

			dispose(true);
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);
		}
		finally {

			isConnected = false;
		}
	}

	/*
	 * HwInterface#fwrite(int)
	 */
	@Override
	public void fwrite(final int data2write) throws IOException {

		fwrite(new int[] { data2write });
	}

	/**
	 * {@link HwInterface#fwrite(int[])}
	 */
	@Override
	public void fwrite(final int[] data2write) throws IOException {

		writeData(txId, data2write);
	}

	public void writeData(final int id, final int[] data) throws IOException {

		// Data is split into frames of at most MAXSIZE bytes: 20 values go out as 8, 8 and 4. An
		// empty array sends nothing. sent only advances after a successful write, so on failure
		// the earlier frames are already on the bus.
		int dataLen = data.length;
		int sent = 0;
		int remaining = dataLen - sent;

		// send all the data
		while (remaining > 0) {

			int diff = dataLen - sent;

			// check if message needs the max size or not
			if (diff > MAXSIZE) {

				diff = MAXSIZE;
			}

			final byte[] tmpData = new byte[diff];

			for (byte i = 0; i < diff; i++) {

				// Only the low 8 bits are sent, so 0x1FF goes out as 0xFF.
				tmpData[i] = (byte) data[sent + i];
			}

			// compose the CAN message
			CanMessage msg = new CanMessage();
			msg.m_abData = tmpData;
			msg.m_bDataLength = (byte) tmpData.length;
			msg.m_dwIdentifier = id;
			// Only standard-format identifiers are sent.
			msg.m_fExtendedFrameFormat = false;
			msg.m_fRemoteTransmissionRequest = false;

			try {

				logger.debug("Tx: {}", msg);
				canMsgWriter.WriteMessage(msg);

				sent += diff;
				remaining = dataLen - sent;
			}
			catch (Throwable t) {

				logger.catching(Level.WARN, t);

				throw new IOException(t);
			}
		}
	}

	public void writeRTR(final int id, final byte size) throws IOException {

		// compose the CAN message
		CanMessage msg = new CanMessage();
		// A remote frame carries no data. size is the length placed in the frame's data length
		// field.
		msg.m_abData = new byte[0];
		msg.m_bDataLength = size;
		msg.m_dwIdentifier = id;
		msg.m_fExtendedFrameFormat = false;
		msg.m_fRemoteTransmissionRequest = true;

		try {

			canMsgWriter.WriteMessage(msg);

			logger.debug("Tx: {}", msg);
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new IOException(t);
		}
	}

	/**
	 * Read bytes from the USB CAN adapter. This is the counter part of
	 * {@link VCICAN#fread(int)}. Since multiple consecutive reads must cleanly
	 * implemented all messages are received and put into a buffer.
	 * <p>
	 * Even when consecutive reads can handle such cases efficiently no error
	 * occurs and the response is just delayed.
	 * 
	 * @param noBytes
	 *          the number of bytes to be read from the buffer
	 * @return the requested number of bytes from the buffer
	 * @throws IOException
	 *           when there is some problem reading from the device
	 */
	private byte[] readBytes(final int noBytes) throws IOException {

		// check if there is enough data in the buffer
		byte[] tmpBuf = new byte[0];

		// The request is served entirely from bytes left over by earlier reads, with no bus
		// access. Taking bytes from index 0 keeps them in arrival order.
		if (noBytes <= buffer.size()) {

			tmpBuf = new byte[noBytes];

			for (int i = 0; i < noBytes; i++) {

				tmpBuf[i] = buffer.remove(0);
			}
		}
		else {

			// cnt for timeouts
			int cntTimeout = timeout / 100;

			// get data from interface
			int remaining = noBytes - buffer.size();

			// The counter allows about timeout / 100 idle polls of 100 ms each, so 3000 gives 30
			// sleeps. Every received message resets it, so the timeout limits the gap between
			// messages, not the length of the whole read.
			boolean isTransferComplete = false;

			while (!isTransferComplete) {

				CanMessage msg = new CanMessage();

				try {

					// don't use try-catch here (carefully ... a lot of rx events
					// occur)
					// --> check for the rx event explicitly
					if (isRxAvailable()) {

						msg = canMsgReader.ReadMessage(msg);

						logger.debug("Rx: {}", msg);

						// a message arrived, restart the timeout counter
						cntTimeout = timeout / 100;

						// normal message processing: there are some bytes to be
						// processed
						if (remaining <= msg.m_bDataLength) {

							// calculate a new temporary buffer
							tmpBuf = new byte[buffer.size() + remaining];

							// write the current buffer content into the temp buffer
							for (int i = 0; i < buffer.size(); i++) {

								// Bytes left over from earlier reads go first, so the caller gets
								// bytes in the order they arrived on the bus.
								tmpBuf[i] = buffer.get(i);
							}

							// write the receive message data into the temp buffer
							for (int i = 0; i < remaining; i++) {

								tmpBuf[buffer.size() + i] = msg.m_abData[i];
							}

							// delete the content of the current buffer (this
							// implementation is with side effect but is efficient in
							// memory)
							buffer.clear();

							// Only the bytes this read did not take go back into the buffer. Example:
							// remaining 3 and a message of 8 bytes keep bytes 3 to 7 (five bytes)
							// for the next read.
							for (int i = remaining; i < msg.m_bDataLength; i++) {

								buffer.add(msg.m_abData[i]);
							}

							remaining = 0;

							isTransferComplete = true;
						}
						else {

							// The whole message is still short of the request. All its bytes are
							// queued, and the loop waits for the next message.
							remaining = remaining - msg.m_bDataLength;

							for (byte i = 0; i < msg.m_bDataLength; i++) {

								buffer.add(msg.m_abData[i]);
							}
						}
					}
					else {

						// try to reduce the timeout-counter and throw an exception
						// at the end
						// of the counter

						if (cntTimeout-- == 0) {

							isTransferComplete = true;

							/*
							 * we couldn't receive all the data requested so give up now. the bytes
							 * received so far stay in the buffer
							 */
							logger.info("Timeout");

							// The catch below also catches this exception. Its message lacks
							// "CAN_MSGTYPE_DATA", so the caller receives it wrapped in another
							// IOException.
							throw new IOException("Timeout");
						}
						else {

							// give it some time and cross fingers
							try {

								Thread.sleep(100);
							}
							catch (InterruptedException e) {

								// The interrupt flag is restored so callers can still see it. The
								// loop keeps polling regardless.
								Thread.currentThread().interrupt();

								logger.catching(Level.ERROR, e);
							}
						}
					}
				}
				catch (Throwable t) {

					// Exceptions whose message contains "CAN_MSGTYPE_DATA" are swallowed and
					// polling goes on. Every other Throwable ends the read as an IOException, and
					// bytes already collected stay in the buffer.
					if (!t.getMessage().contains("CAN_MSGTYPE_DATA")) {

						logger.catching(Level.WARN, t);

						throw new IOException(t);
					}
					else {

						// if we're here we have no more data, but there is also no
						// timeout and nothing to write back to the buffer
					}
				}

				// message loop finished; read the next message
			}
		}

		return tmpBuf;
	}

	/*
	 * HwInterface#fread()
	 */
	@Override
	public int fread() throws IOException {

		return fread(1)[0];
	}

	/*
	 * HwInterface#fread(int)
	 */
	@Override
	public int[] fread(final int bytes2read) throws IOException {

		byte[] tmpBuffer = readBytes(bytes2read);

		int[] intBuffer = new int[tmpBuffer.length];

		for (int i = 0; i < intBuffer.length; i++) {

			// The mask turns signed bytes into 0..255, so byte -1 becomes 255.
			intBuffer[i] = tmpBuffer[i] & 0xff;
		}

		return intBuffer;
	}

	/*
	 * HwInterface#setTimeOut(int)
	 */
	@Override
	public void setTimeOut(int timeout) throws Exception {

		this.timeout = timeout;
	}

	/*
	 * HwInterface#getTimeOut()
	 */
	@Override
	public int getTimeOut() throws Exception {

		return timeout;
	}

	/*
	 * HwInterface#getRxAvailable()
	 */
	@Override
	public int getRxAvailable() throws Exception {

		try {

			return canMsgReader.GetFillCount();
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new Exception(t);
		}
	}

	/**
	 * {@link HwInterface#isRxAvailable()}
	 */
	@Override
	public boolean isRxAvailable() throws Exception {

		int fillCount;

		try {

			fillCount = canMsgReader.GetFillCount();
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new Exception(t);
		}

		return fillCount > 0;
	}

	/**
	 * Get a complete list of available USB CAN adapters.
	 * 
	 * @return an array of available devices
	 * @throws IOException
	 *           if some problem reading the devices occurs
	 */
	public static VciDeviceInfo[] getDevices() throws IOException {

		List<VciDeviceInfo> devices = new ArrayList<VciDeviceInfo>();
		IVciEnumDevice deviceEnum;
		boolean hasNext;

		try {

			updateStaticInitializers();

			deviceEnum = devMgr.EnumDevices();
			hasNext = true;
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new IOException(t);
		}

		while (hasNext) {

			try {

				// Enumeration ends at the first Throwable from Next(). A failure partway through
				// yields a shorter list, not an exception.
				devices.add(deviceEnum.Next());
			}
			catch (Throwable t) {

				hasNext = false;
			}
		}

		return devices.toArray(new VciDeviceInfo[devices.size()]);
	}

	/**
	 * Get an array with all available device's hardware identifiers.
	 * 
	 * @return the hardware identifiers
	 * @throws IOException
	 *           if some problem reading the device occurs
	 */
	public static String[] getDeviceIdentifiers() throws IOException {

		VciDeviceInfo[] devices = getDevices();

		List<String> devId = new ArrayList<String>();

		for (VciDeviceInfo device : devices) {

			devId.add(device.m_strUniqueHardwareId);
		}

		return devId.toArray(new String[devId.size()]);
	}

	public void dispose() throws Throwable {

		dispose(false);
	}

	/**
	 * Objects are released in the reverse order of fopen. With true, the static server and manager
	 * are kept for other instances. With false, they are released for all instances, because they
	 * are static.
	 */
	private void dispose(boolean isClosedOnly) throws Throwable {

		if (canMsgReader != null)
			canMsgReader.Dispose();
		canMsgReader = null;

		if (canMsgWriter != null)
			canMsgWriter.Dispose();
		canMsgWriter = null;

		if (canChannel != null) {
			canChannel.Deactivate();
			canChannel.Dispose();
		}
		canChannel = null;

		if (canControl != null)
			canControl.Dispose();
		canControl = null;

		if (canSocket != null)
			canSocket.Dispose();
		canSocket = null;

		if (balDevice != null)
			balDevice.Dispose();
		balDevice = null;

		if (usedDevice != null)
			usedDevice.Dispose();
		usedDevice = null;

		if (enumDevice != null)
			enumDevice.Dispose();
		enumDevice = null;

		// cleanup static initializers only
		// depending on the used devices this may not be a good idea
		// The shutdown hooks of several instances may run at once, so one at a time releases them.
		if (!isClosedOnly) {

			synchronized (VCICAN.class) {

				if (devMgr != null)
					devMgr.Dispose();
				devMgr = null;

				if (server != null)
					server.Dispose();
				server = null;
			}
		}
	}

	/**
	 * Set the receipt ID for the USB-CAN interface. This method removes the already
	 * given receipt ID and sets a new one.
	 * <p>
	 * Be aware of any receive messages not matching one of the receive IDs will be
	 * ignored.
	 * 
	 * @param rxId
	 *          the Id used for the filter
	 * @throws IOException
	 *           when there is some problem setting the filter
	 */
	public void setRxId(final int rxId) throws IOException {

		try {

			// fopen set the receive ID as the acceptance filter, so the new one replaces it there,
			// and the filter list of addFilter stays. this.rxId changes only if the call succeeds.
			// Mask 0x0ffe leaves out bit 0, so the RTR bit is not compared.
			canControl.SetAccFilter(0x01, rxId << 1, 0x0ffe);

			this.rxId = rxId;
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new IOException(t);
		}
	}

	/**
	 * Set the transmit ID of the hardware interface.
	 * 
	 * @param txId
	 *          the ID to be set
	 */
	public void setTxId(final int txId) {

		this.txId = txId;
	}

	public int getTxId() {

		return txId;
	}

	/**
	 * Get the in use receipt ID.
	 * 
	 * @return the currently used rx ID
	 */
	public int getRxId() {

		return rxId;
	}

	/**
	 * 
	 * Accessor method for the given hardware identifier.
	 * 
	 * @return the hardware identifier of the used device
	 */
	public String getHardwareId() {

		return hwId;
	}

	/**
	 * Accessor method for the used baud rate.
	 * 
	 * @return the set baud rate of the interface
	 */
	public Baudrate getBaudrate() {

		return baudrate;
	}

	public boolean isConnected() {

		return isConnected;
	}

	/**
	 * Add a filter for the given ID.
	 * <p>
	 * Be aware of if there is an error setting the filter receive messages may not
	 * be received.
	 * 
	 * @param id
	 *          the ID used for the filter
	 * @throws IOException
	 *           when there's a problem setting the filter
	 */
	public void addFilter(final int id) throws IOException {

		try {

			canControl.AddFilterIds(1, id << 1, 0x0ffe);
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new IOException(t);
		}
	}

	/**
	 * Add a filter for the given ID and RTR-State.
	 * <p>
	 * Be aware of if there is an error setting the filter receive messages may not
	 * be received.
	 * 
	 * @param id
	 *          the ID used for the filter
	 * @param rtrState
	 *          the framing
	 * @throws IOException
	 *           when there's a problem setting the filter
	 */
	public void addFilter(final int id, final boolean rtrState) throws IOException {

		try {

			int filterId = id << 1;

			if (rtrState) {

				// Bit 0 set matches remote frames. Example: id 0x100 gives 0x200, or 0x201 with
				// rtrState true.
				filterId = filterId | 0x01;
			}

			canControl.AddFilterIds(1, filterId, 0x0fff);
		}
		catch (Throwable t) {

			logger.catching(Level.WARN, t);

			throw new IOException(t);
		}
	}

	@Override
	protected void finalize() throws Throwable {

		dispose();
	}

	/**
	 * Update the static initializers of the hardware-object. This method has to be
	 * updated before the usage of any static object.
	 * 
	 * @throws Throwable
	 */
	private static void updateStaticInitializers() throws Throwable {

		if (server == null) {

			server = new VciServer();
		}

		if (devMgr == null) {

			devMgr = server.GetDeviceManager();
		}
	}
}
