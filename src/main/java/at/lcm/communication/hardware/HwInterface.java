package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of all hardware interfaces. A caller configures a subclass, then
 * uses fopen, fwrite, fread and fclose, and saves or loads its configuration
 * as an XML element named HwInterface with obj2xml and xml2obj.
 */
public abstract class HwInterface
{
	protected static final Logger logger = LogManager.getLogger(HwInterface.class);

	/**
	 * Write the configuration as one HwInterface element.
	 * 
	 * @param xmlWriter
	 *            the writer to write the element to
	 * @throws Exception
	 */
	public abstract void obj2xml(XMLStreamWriter xmlWriter) throws Exception;

	/**
	 * Read the configuration from the HwInterface element the reader stands on.
	 * 
	 * @param xmlReader
	 *            the reader positioned on the start element
	 * @throws Exception
	 */
	public abstract void xml2obj(XMLStreamReader xmlReader) throws Exception;

	/**
	 * Open the connection.
	 * 
	 * @throws IOException
	 */
	public abstract void fopen() throws IOException;

	/**
	 * Close the connection.
	 * 
	 * @throws IOException
	 */
	public abstract void fclose() throws IOException;

	/**
	 * Write one byte, the low 8 bits of the value.
	 * 
	 * @param data2write
	 *            the value to write
	 * @throws IOException
	 */
	public abstract void fwrite(int data2write) throws IOException;

	/**
	 * Write bytes, the low 8 bits of each value.
	 * 
	 * @param data2write
	 *            the values to write
	 * @throws IOException
	 */
	public abstract void fwrite(int[] data2write) throws IOException;

	/**
	 * Read one byte.
	 * 
	 * @return the byte read, 0 to 255
	 * @throws IOException
	 */
	public abstract int fread() throws IOException;

	/**
	 * Read bytes.
	 * 
	 * @param bytes2read
	 *            the number of bytes to read
	 * @return the bytes read, each 0 to 255
	 * @throws IOException
	 */
	public abstract int[] fread(int bytes2read) throws IOException;

	/**
	 * Set the receive timeout.
	 * 
	 * @param timeout
	 *            timeout in ms
	 * @throws Exception
	 */
	public abstract void setTimeOut(int timeout) throws Exception;

	/**
	 * @return the receive timeout in ms
	 * @throws Exception
	 */
	public abstract int getTimeOut() throws Exception;

	/**
	 * @return the number of received units waiting to be read
	 * @throws Exception
	 */
	public abstract int getRxAvailable() throws Exception;

	/**
	 * @return true if received data is waiting to be read
	 * @throws Exception
	 */
	public abstract boolean isRxAvailable() throws Exception;
}
