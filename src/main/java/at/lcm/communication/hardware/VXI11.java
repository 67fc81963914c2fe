package at.lcm.communication.hardware;

import at.lcm.communication.hardware.vxi11.Create_LinkParms;
import at.lcm.communication.hardware.vxi11.Create_LinkResp;
import at.lcm.communication.hardware.vxi11.Device_Flags;
import at.lcm.communication.hardware.vxi11.Device_Link;
import at.lcm.communication.hardware.vxi11.Device_ReadParms;
import at.lcm.communication.hardware.vxi11.Device_ReadResp;
import at.lcm.communication.hardware.vxi11.Device_WriteParms;
import at.lcm.communication.hardware.vxi11.Device_WriteResp;
import at.lcm.communication.hardware.vxi11.VXI11_DEVICE_CORE_Client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;

/**
 * Hardware Class for the VXI-11 (Ethernet) hardware. It implements the methods
 * specified in the {@link HwInterface}.
 * 
 */
public class VXI11 extends HwInterface {

	private VXI11_DEVICE_CORE_Client client;

	private InetAddress ip;

	private String device;

	private Device_Link link;

	private boolean isConnected;

	private int maxRcvSize;

	/**
	 * null means reads use no termination character.
	 */
	private Byte terminator;

	/** Hardware response buffer. */
	private byte[] buffer;

	/** Counter of the buffer. */
	private int bufferIndex;

	/**
	 * Determines whether EOI will be sent along with the last byte transferred
	 * in a write.
	 */
	private boolean doEoi;

	/** timeout of operations. */
	private int timeout = 10000;

	/**
	 * Create an interface for the device "inst0" at the given address.
	 * 
	 * @param ip
	 *          the IP of the device
	 */
	public VXI11(final InetAddress ip) {

		this(ip, "inst0");
	}

	/**
	 * Create an interface for the given device at the given address.
	 * 
	 * @param ip
	 *          the IP of the device
	 * @param device
	 *          the hardware interface of the device
	 */
	public VXI11(final InetAddress ip, final String device) {

		logger.entry(ip, device);

		this.ip = ip;
		this.device = device;

		logger.exit();
	}

	/**
	 * Create an interface for the device "inst0" at the given host.
	 * 
	 * @param host
	 *          the host name or IP of the device
	 * @throws UnknownHostException
	 */
	public VXI11(final String host) throws UnknownHostException {

		this(host, "inst0");
	}

	/**
	 * Create an interface for the given device at the given host.
	 * 
	 * @param host
	 *          the host name or IP of the device
	 * @param device
	 *          the hardware interface of the device
	 * @throws UnknownHostException
	 */
	public VXI11(final String host, final String device) throws UnknownHostException {

		this(InetAddress.getByName(host), device);
	}

	/**
	 * Set the EOI flag for writes. true sets EOI, false deactivates EOI.
	 * 
	 * @param doEoi
	 *          true, to enable EOI false, to disable.
	 */
	public void setEoi(final boolean doEoi) {

		logger.entry(doEoi);

		this.doEoi = doEoi;

		logger.exit();
	}

	/**
	 * {@link HwInterface#setTimeOut(int)}
	 */
	@Override
	public void setTimeOut(final int timeout) {

		logger.entry(timeout);

		this.timeout = timeout;

		logger.exit();
	}

	/**
	 * Set a terminating character. 'null' as value is also allowed and
	 * deactivates this functionality.
	 * 
	 * @param terminator
	 *          the terminator to be set
	 */
	public void setTerminator(final Byte terminator) {

		this.terminator = terminator;
	}

	/**
	 * {@link HwInterface#getTimeOut()}
	 */
	@Override
	public int getTimeOut() {

		return timeout;
	}

	/**
	 * {@link HwInterface#fopen()}
	 */
	@Override
	public void fopen() throws IOException {

		try {

			open();
		}
		catch (OncRpcException ore) {

			throw logger.throwing(new IOException(ore));
		}
	}

	/**
	 * {@link HwInterface#fclose()}
	 */
	@Override
	public void fclose() throws IOException {

		try {

			close();
		}
		catch (OncRpcException ore) {

			throw logger.throwing(new IOException(ore));
		}
	}

	/**
	 * Open the link to the VXI-11 device.
	 * 
	 * @throws IOException
	 *           when the connections could not be opened
	 * @throws OncRpcException
	 */
	public void open() throws IOException, OncRpcException {

		logger.entry();

		// check if already connected
		if (isConnected) {
			// A second open without close is refused, so an existing link is never overwritten.
			throw logger.throwing(new IOException("Already connected"));
		}

		client = new VXI11_DEVICE_CORE_Client(ip, OncRpcProtocols.ONCRPC_TCP);

		// create the link parameters
		Create_LinkParms createLinkParams = new Create_LinkParms();
		createLinkParams.device = device;

		// execute the command for opening the link
		logger.info("Executing create_link command");

		Create_LinkResp createLinkResponse = client.create_link_1(createLinkParams);

		int error = createLinkResponse.error.value;

		logger.debug("Create link response error value = {}", error);

		// On a nonzero code, isConnected stays false, no link is stored and the client is closed.
		if (error != 0) {
			client.close();
			throw logger.throwing(new IOException("Error opening connection - Code: " + error));
		}

		// The server's maximum receive size becomes the requestSize of every read, so one read
		// never asks for more than this.
		maxRcvSize = createLinkResponse.maxRecvSize;

		logger.debug("Maximum receive size = {}", maxRcvSize);

		logger.info("Link created successfully");

		link = createLinkResponse.lid;

		isConnected = true;

		logger.exit();
	}

	/**
	 * Write data to the device.
	 * 
	 * @param data
	 *          the data to be written
	 * @throws IOException
	 * @throws OncRpcException
	 */
	public void write(final byte[] data) throws IOException, OncRpcException {

		logger.entry(data);

		logger.debug("Creating device write parameters");

		// create write parameters object
		Device_WriteParms devWriteParams = new Device_WriteParms();
		devWriteParams.lid = link;
		devWriteParams.io_timeout = timeout;
		devWriteParams.lock_timeout = timeout;
		devWriteParams.data = data;

		logger.debug("Creating device flags");

		// create write flags object
		devWriteParams.flags = new Device_Flags();

		// set the EOI flag (bit value 8) when requested
		if (doEoi) {
			devWriteParams.flags.value |= 8;
			logger.info("Set EOI flag; flags value = {}", devWriteParams.flags.value);
		}

		logger.info("Executing device_write command");

		// execute write query
		Device_WriteResp devWriteResponse = client.device_write_1(devWriteParams);

		int error = devWriteResponse.error.value;

		logger.debug("Write response error value = {}", error);

		if (error != 0) {
			throw logger.throwing(new IOException("Error writing to target - Code: " + error));
		}

		logger.exit();
	}

	/**
	 * {@link HwInterface#fwrite(int)}
	 */
	@Override
	public void fwrite(final int data2write) throws IOException {

		throw new RuntimeException("Not supported");
	}

	/**
	 * {@link HwInterface#fread()}
	 */
	@Override
	public int fread() throws IOException {

		// A new device_read happens only when nothing is buffered or every byte has been handed
		// out. The bytes are then returned one per call.
		if (buffer == null || buffer.length == bufferIndex) {
			try {

				buffer = read();
			}
			catch (OncRpcException ore) {

				throw logger.throwing(new IOException(ore));
			}

			bufferIndex = 0;
		}

		// The mask returns 0..255, so byte -1 becomes 255.
		int data = buffer[bufferIndex] & 0xff;

		bufferIndex++;

		return data;
	}

	/**
	 * {@link HwInterface#fwrite(int[])}
	 */
	@Override
	public void fwrite(final int[] data2write) throws IOException {

		logger.entry(data2write);

		byte[] tmp = new byte[data2write.length];

		for (int i = 0; i < data2write.length; i++) {

			// Only the low byte of each value is sent, so 256 goes out as 0.
			tmp[i] = (byte) data2write[i];
		}

		try {

			write(tmp);
		}
		catch (OncRpcException ore) {

			throw logger.throwing(new IOException(ore));
		}

		logger.exit();
	}

	/**
	 * {@link HwInterface#fread(int)}
	 */
	@Override
	public int[] fread(int noBytes) throws IOException {

		byte[] tmp;

		try {

			// Each call performs one device_read and returns the whole response.
			tmp = read();
		}
		catch (OncRpcException ore) {

			throw logger.throwing(new IOException(ore));
		}

		int[] data = new int[tmp.length];

		for (int i = 0; i < tmp.length; i++) {

			data[i] = tmp[i] & 0xff;
		}

		return data;
	}

	/**
	 * Read the response from the device.
	 * 
	 * @return the response read from the device
	 * @throws IOException
	 * @throws OncRpcException
	 */
	public byte[] read() throws IOException, OncRpcException {

		logger.entry();

		logger.debug("Creating device read parameters");

		// read response from device
		Device_ReadParms devReadParams = new Device_ReadParms();
		devReadParams.lid = link;

		logger.debug("Creating device flags");

		devReadParams.flags = new Device_Flags();

		// when a terminator is set use it (flag value 128)
		if (terminator != null) {

			devReadParams.flags.value = 128;
			devReadParams.termChar = terminator;
		}

		// VXI-11 timeouts are in milliseconds, so the default 10000 allows up to 10 s each for I/O
		// and for the lock.
		devReadParams.io_timeout = timeout;
		devReadParams.lock_timeout = timeout;
		devReadParams.requestSize = maxRcvSize;

		logger.info("Executing device_read command");

		Device_ReadResp devReadResponse = client.device_read_1(devReadParams);

		int error = devReadResponse.error.value;

		logger.debug("Write response error value = {}", error);

		if (error != 0) {
			throw logger.throwing(new IOException("Error reading from target - Code: " + error));
		}

		return logger.exit(devReadResponse.data);
	}

	/**
	 * Close the hardware connection.
	 * 
	 * @throws IOException
	 * @throws OncRpcException
	 */
	public void close() throws IOException, OncRpcException {

		logger.entry();

		logger.info("Executing command destroy_link");

		// The link is destroyed only when open. The client is closed and the state reset even when
		// destroy_link_1 throws, or when a failed open left the client.
		try {

			if (client != null && isConnected) {
				client.destroy_link_1(link);
			}
			else {

				logger.debug("Not connected");
			}
		}
		finally {

			if (client != null) {
				client.close();
			}

			// Resetting even when not connected makes repeated close calls harmless.
			client = null;

			isConnected = false;
		}

		logger.exit();
	}

	public boolean isConnected() {

		return isConnected;
	}

	/**
	 * {@link HwInterface#obj2xml(XMLStreamWriter)}
	 */
	@Override
	public void obj2xml(final XMLStreamWriter xmlWriter) throws Exception {

		throw new RuntimeException("Not supported");
	}

	/**
	 * {@link HwInterface#xml2obj(XMLStreamReader)}
	 */
	@Override
	public void xml2obj(final XMLStreamReader xmlReader) throws Exception {

		throw new RuntimeException("Not supported");
	}

	/**
	 * {@link HwInterface#getRxAvailable()}
	 */
	@Override
	public int getRxAvailable() throws Exception {

		throw new RuntimeException("Not supported");
	}

	/**
	 * {@link HwInterface#isRxAvailable()}
	 */
	@Override
	public boolean isRxAvailable() throws Exception {

		throw new RuntimeException("Not supported");
	}
}
