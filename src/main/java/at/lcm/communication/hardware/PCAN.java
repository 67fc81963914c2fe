package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

public class PCAN extends HwInterface
{
	/** Maximal message size */
	private final static byte MAXSIZE = 8;
	/** PCAN interface handle */
	private PCANBasic pcan;
	/** Channel */
	private TPCANHandle channel;
	/** Baudrate */
	private TPCANBaudrate baudrate;
	/** CAN mode (standard or extended IDs) */
	private TPCANMode mode;
	/** Transmitting CAN-ID */
	private int txId;
	/** Receiving CAN-ID */
	private int rxId;
	/** Timeout for receiving messages */
	private int timeout;
	/** Thread to shutdown device in case of unexpected shutdown */
	private EmergencyShutdown shutdownThread;
	/** Temporary buffer */
	private List<Byte> buffer;
	
	/** Map of timed messages */
	private Map<Integer, TimedMessage> timedMsg = new HashMap<Integer, TimedMessage>();
		
	public PCAN() throws Exception
	{
		this(TPCANHandle.PCAN_USBBUS1);
	}
	
	public PCAN(TPCANHandle channel) throws Exception
	{
		this(channel, TPCANBaudrate.PCAN_BAUD_125K);
	}
	
	public PCAN(TPCANHandle channel, TPCANBaudrate baudrate) throws Exception
	{
		this(channel, baudrate, TPCANMode.PCAN_MODE_STANDARD);
	}
		
	public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode) throws Exception
	{
		// Defaults: receive on 0x7F1, transmit on 0x7F0. The timeout starts at 3000 ms.
		this(channel, baudrate, mode, 0x7F1, 0x7F0);
	}

	public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode, int rxId, int txId) throws Exception
	{
		this.pcan = new PCANBasic();
		this.channel = channel;
		this.baudrate = baudrate;
		this.mode = mode;
		this.rxId = rxId;
		this.txId = txId;
		this.timeout = 3000;
		this.shutdownThread = new EmergencyShutdown();
		buffer = new ArrayList<Byte>();
		// Loads the native library and initializes the API. If that fails, the constructor throws,
		// so no instance exists without a working API.
		checkRequirements();
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception
	{
		// The element is named after the superclass, and the concrete class goes in "object".
		// xml2obj reads back the same attribute names. IDs are written as hex without a prefix, so
		// 0x7F1 becomes "7f1". Channel and timeout are not written.
		xmlWriter.writeStartElement(getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", getClass().getSimpleName());
		xmlWriter.writeAttribute("Speed", baudrate.toString());
		xmlWriter.writeAttribute("Mode", mode.toString());
		xmlWriter.writeAttribute("TxID", Integer.toHexString(txId));
		xmlWriter.writeAttribute("RxID", Integer.toHexString(rxId));
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception
	{
		if (xmlReader.isStartElement())
		{
			baudrate = TPCANBaudrate.valueOf(xmlReader.getAttributeValue(null, "Speed"));
			mode = TPCANMode.valueOf(xmlReader.getAttributeValue(null, "Mode"));
			// IDs are parsed as base 16, matching obj2xml. If an attribute is missing, null is
			// passed to the parser and it throws.
			txId = Integer.valueOf(xmlReader.getAttributeValue(null, "TxID"), 16);
			rxId = Integer.valueOf(xmlReader.getAttributeValue(null, "RxID"), 16);
			// Advances past the start element only when the reader is on one. Otherwise nothing
			// changes.
			xmlReader.next();
		}
	}

	@Override
	public void fopen() throws IOException
	{
		try
		{
			// The hook is added on every open and removed in fclose. Adding the same thread again
			// while it is still registered throws IllegalArgumentException, which is only logged
			// here, so the device is still initialized.
			Runtime.getRuntime().addShutdownHook(shutdownThread);
		}
		catch (IllegalArgumentException e)
		{
			// TODO: We should handle this exception.
			// Before we can do it, we have to check what type of exception is thrown and in which cases.
			logger.catching(Level.WARN, e);
		}
		// Connect to the device with the configured channel and baudrate
		TPCANStatus status = pcan.Initialize(channel, baudrate, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
		if (status != TPCANStatus.PCAN_ERROR_OK)
		{
			throw logger.throwing(new IOException("Error initializing " + channel + ": " + status));
		}
		// Set filter
		pcan.FilterMessages(channel, rxId, rxId, mode); 
		// The filter's low and high IDs are both rxId, so the filter is set to that single ID.
		pcan.Reset(channel);
	}

	@Override
	public void fclose()
	{
		for (TimedMessage curMsg : timedMsg.values())
		{
			curMsg.stop();
		}
		pcan.Uninitialize(channel);
		// Removing the hook here stops the emergency uninitialize from running again at JVM exit
		// after a normal close.
		Runtime.getRuntime().removeShutdownHook(shutdownThread);
	}

	@Override
	public void fwrite(int data2write) throws IOException
	{
		fwrite(new int[] { data2write });
	}
	
	/**
	 * Set a message to be sent automatically every given period
	 * @param id Id to be used
	 * @param data RAW data
	 * @param delay period in milliseconds
	 * @param isExtendedId <code>true</code> if 29-bit identifier should be used, otherwise <code>false</code>
	 */
	public void setTimedMessage(int id, short[] data, final long delay, final boolean isExtendedId)
	{
		// There is one timed message per CAN ID. A second call with the same ID replaces the
		// stored entry and stops the one it replaces.
		TimedMessage replaced = timedMsg.put(id, new TimedMessage(this, id, data, delay, isExtendedId));
		if (replaced != null)
		{
			replaced.stop();
		}
	}
	
	/**
	 * Set a remote transmission request to be sent automatically every given period
	 * @param id Id to be used
	 * @param expectedLen expected data length
	 * @param delay period in milliseconds
	 * @param isExtendedId <code>true</code> if 29-bit identifier should be used, otherwise <code>false</code>
	 */
	public void setTimedMessageRTR(int id, byte expectedLen, final long delay, final boolean isExtendedId)
	{
		// The zero-filled array of expectedLen gives the RTR frame its length. As with
		// setTimedMessage, a replaced message with the same ID is stopped.
		TimedMessage replaced = timedMsg.put(id, new TimedMessage(this, id, new short[expectedLen], delay, isExtendedId, true));
		if (replaced != null)
		{
			replaced.stop();
		}
	}
	
	/**
	 * Start sending the timed message with given id
	 * @param id Id of timed message
	 * @throws Exception Thrown when message doesn't exist
	 */
	public void startTimedMessage(int id) throws Exception
	{
		if (!timedMsg.containsKey(id))
		{
			 throw new Exception("Message with ID 0x"+ Integer.toHexString(id) +" doesn't exist");
		}
		timedMsg.get(id).start();
	}
	
	/**
	 * Stop sending the timed message with given id
	 * @param id Id of timed message
	 * @throws Exception Thrown when message doesn't exist
	 */
	public void stopTimedMessage(int id) throws Exception
	{
		if (!timedMsg.containsKey(id))
		{
			 throw new Exception("Message with ID 0x"+ Integer.toHexString(id) +" doesn't exist");
		}
		timedMsg.get(id).stop();
	}
	
	/**
	 * Writes data on the specified CAN-ID
	 * @param id CAN-ID (needs to be in accordance with the given mode)
	 * @param msgType Extended or standard mode 
	 * @param data Contains the bytes to send
	 * @deprecated
	 */
	@Deprecated
	public void fwrite(int id, TPCANMode msgType, int[] data)
	{
		final boolean isExt = (msgType == TPCANMode.PCAN_MODE_EXTENDED);
		writeMessage(id, data, isExt);
	}
	
	public void writeMessageRTR(final int id, final byte expectedLen, final boolean isExtId)
	{
		byte type;
		if (isExtId)
		{
			type = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
		}
		else
		{
			type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
		}
		// The RTR flag is ORed onto the standard or extended type. The zero-filled array only
		// carries the requested length.
		type |= TPCANMessageType.PCAN_MESSAGE_RTR.getValue();
		
		TPCANMsg msg = new TPCANMsg(id, type, expectedLen, new byte[expectedLen]);
		pcan.Write(channel, msg);
	}
	
	public void writeMessage(final int id, final int[] data, final boolean isExtId)
	{
		int sent = 0;
		int dataLen = data.length;
		// Splits data into frames of at most MAXSIZE bytes, all with the same ID. For example, 20
		// values go out as 8, 8 and 4 bytes. An empty array sends nothing.
		while ((dataLen - sent) > 0)
		{
			int diff = (dataLen-sent);
			if (diff > MAXSIZE)
			{
				diff = MAXSIZE;
			}
			byte tmpData[] = new byte[diff];
			for (byte i = 0; i < diff; i++)
			{
				// Only the low 8 bits of each int are sent.
				tmpData[i] = (byte) data[sent + i];
			}
			byte type;
			if (isExtId)
			{
				type = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
			} else
			{
				type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
			}
			TPCANMsg writeMsg = new TPCANMsg(id, type, (byte) tmpData.length, tmpData);
			pcan.Write(channel, writeMsg);
			sent += diff;
		}
	}
	
	/**
	 * Write a message with given data to given Id. Mode will be used
	 * as set in the object.
	 * @param id Id of receiver
	 * @param data Data to be send, maximum 8 bytes of data, otherwise it'll be splitted
	 */
	public void fwrite(final int id, final int[] data)
	{
		final boolean isExt =  (mode == TPCANMode.PCAN_MODE_EXTENDED);
		writeMessage(id, data, isExt);
	}

	@Override
	public void fwrite(int[] data)
	{
		final boolean isExt = (mode == TPCANMode.PCAN_MODE_EXTENDED);
		writeMessage(txId, data, isExt);
	}

	private byte[] readBytes(int amount) throws IOException
	{
		logger.entry(amount);
		if (amount < 1)
		{
			throw logger.throwing(new IllegalArgumentException("Number of bytes must be greater than 0"));
		}

		// Served from the buffer alone with no device read. Bytes are taken from the front, so
		// they come out in arrival order.
		if (amount <= buffer.size())
		{
			byte[] tmpBuf = new byte[amount];
			for (int i = 0; i < amount; i++)
			{
				tmpBuf[i] = buffer.get(0);
				buffer.remove(0);
			}
			return logger.exit(tmpBuf);
		}
		else
		{
			// Counts 100 ms polls by integer division. With 3000 ms there are 30 sleeps before the
			// 31st failed read throws. A timeout below 100 gives 0, so the first failed read
			// throws.
			int cntTimeout = timeout / 100;
			TPCANMsg rcvMessage = new TPCANMsg();
			int remaining = amount - buffer.size();
			logger.debug("Remaining bytes: {}", remaining);
			boolean transferComplete = false;
			while (!transferComplete)
			{
				// Read message from device
				TPCANStatus status = pcan.Read(channel, rcvMessage, null); // TODO: Read timestamp?
				if (status == TPCANStatus.PCAN_ERROR_OK)
				{
					// After any received frame, only 3 more empty polls (about 300 ms) are
					// allowed, whatever the configured timeout is.
					cntTimeout = 3;
					byte curMsgLen = rcvMessage.getLength();
					// The result is the buffered bytes followed by the first `remaining` bytes of
					// this frame. Example: with 2 bytes buffered and amount 5, an 8-byte frame
					// gives remaining 3, so 5 bytes are returned.
					if (remaining <= curMsgLen)
					{
						// Stuff read bytes from device and buffer together
						byte[] tmpBuf = new byte[buffer.size() + remaining];
						for (int i = 0; i < buffer.size(); i++)
						{
							tmpBuf[i] = buffer.get(i);
						}
						for (int i = 0; i < remaining; i++)
						{
							tmpBuf[buffer.size() + i] = rcvMessage.getData()[i];
						}
						buffer.clear();
						// Put the bytes of the message that were not read into buffer
						for (int i = remaining; i < curMsgLen; i++)
						{
							buffer.add(rcvMessage.getData()[i]);
						}
						remaining = 0;
						transferComplete = true;
						return tmpBuf;
					} else
					{
						// A frame shorter than what is still needed is buffered whole, and polling
						// continues.
						remaining -= curMsgLen;
						for (int i = 0; i < curMsgLen; i++)
						{
							buffer.add(rcvMessage.getData()[i]);
						}
					}
				}
				else
				{
					// Check for timeout
					if (cntTimeout-- == 0)
					{
						transferComplete = true;
						throw logger.throwing(new IOException("Timeout"));
					}
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
						Thread.currentThread().interrupt();
						logger.error("Interrupted during delay: {}", ie);
					}
				}
			}
		}
		return logger.exit(null); // duh, shouldn't be here
	}

	/**
	 * Method to read one byte from the specified interface. This may be either
	 * by blocking until one byte has been read or immediate return.
	 * 
	 * @return The byte read from the interface
	 * @throws IOException
	 *             thrown if anything goes wrong during read
	 */
	@Override
	public int fread() throws IOException
	{
		return fread(1)[0];
	}

	/**
	 * Method to read <i>bytes2read</i> bytes from the specified interface. This
	 * may be either by blocking until all bytes have been read or immediate
	 * return.
	 * 
	 * @return The bytes read from the interface
	 * @throws IOException
	 *             thrown if anything goes wrong during read
	 */
	@Override
	public int[] fread(final int bytes2read) throws IOException
	{
		byte[] tmpBuffer = readBytes(bytes2read);
		int[] intBuffer = new int[tmpBuffer.length];
		for (int i = 0; i < intBuffer.length; i++)
		{
			// Masking keeps values in 0 to 255, so bytes above 0x7F do not turn negative.
			intBuffer[i] = tmpBuffer[i] & 0xFF;
		}
		return intBuffer;
	}

	/**
	 * Set an optional time out to wait for receiving data. The default is 3000
	 * ms.
	 * 
	 * @param timeout
	 *            The time out to set in ms.
	 */
	@Override
	public void setTimeOut(int timeout)
	{
		this.timeout = timeout;
	}

	@Override
	public int getTimeOut()
	{
		return timeout;
	}

	protected void checkRequirements() throws Exception
	{
		// Loading the native library
		System.loadLibrary("PCANBasic");
		if (!pcan.initializeAPI())
		{
			throw new Exception("Error initializing PCAN-USB API");
		}
	}

	/**
	 * Get number of available received messages.
	 * @return Number of messages
	 * @note This method is not implemented
	 */
	@Override
	public int getRxAvailable() throws Exception
	{
		throw new Exception("Not supported");
	}

	/**
	 * Is there a received message available?
	 * @return true if at least one message is available, otherwise false
	 * @note This method is not implemented
	 */
	@Override
	public boolean isRxAvailable() throws Exception
	{
		throw new Exception("Not supported");
	}

	/**
	 * Class tries to shutdown the connection in case of unexpected terminate
	 */
	class EmergencyShutdown extends Thread
	{
		@Override
		public void run()
		{
			// Runs at JVM exit when fclose was not called.
			System.out.println("Emergency uninitialize");
			pcan.Uninitialize(channel);
			pcan = null;
		}
	}
	
	/**
	 * Getter for baudrate
	 * @return Baudrate of CAN device
	 */
	public TPCANBaudrate getBaudrate()
	{
		return baudrate;
	}
	
	/**
	 * Getter for channel handle
	 * @return Handle of CAN device
	 */
	public TPCANHandle getChannelHandle()
	{
		return channel;
	}
	
	/**
	 * Getter for the PCANBasic instance
	 * @return Handle of CAN device
	 */
	public PCANBasic getHandle()
	{
		return pcan;
	}
	
	/**
	 * Getter for CAN mode
	 * @return Configured CAN mode 
	 */
	public TPCANMode getMode()
	{
		return mode;
	}
	
	/**
	 * Getter for Tx-ID
	 * @return Tx-ID
	 */
	public int getTxId()
	{
		return txId;
	}
	
	/**
	 * Setter for Tx-ID
	 * @param txId Tx-ID
	 */
	public void setTxId(final int txId)
	{
		this.txId = txId;
	}
	
	/**
	 * Setter for Rx-ID
	 * @param rxId Rx-ID
	 */
	public void setRxId(final int rxId)
	{
		this.rxId = rxId;
		// The filter is opened first and then set to the new ID. In this order, the old rxId does
		// not stay in effect.
		clearFilter();
		addFilter(rxId);
	}
	
	/**
	 * Getter for Rx-ID
	 * @return Rx-ID
	 */
	public int getRxId()
	{
		return rxId;
	}
	
	@Override
	public String toString() 
	{
		final String EOL = System.getProperty("line.separator");
		StringBuilder str = new StringBuilder();
		str.append("PCAN configuration parameters" + EOL);
		str.append("-----------------------------" + EOL);
		str.append("Baudrate: " + baudrate.toString().replace("PCAN_BAUD_", "") + EOL);
		String modeName = mode.toString().replace("PCAN_MODE_", "");
		str.append("Mode:     " + modeName.charAt(0) + modeName.substring(1).toLowerCase() + EOL);
		str.append("Tx-ID:    0x" + Integer.toHexString(txId) + EOL);
		str.append("Rx-ID:    0x" + Integer.toHexString(rxId) + EOL);
		return str.toString();
	}
	
	/**
	 * Add filter at receiver
	 * @param id Add the ID to the filter
	 */
	public void addFilter(final int id)
	{
		addFilter(id, id);
	}
	
	/**
	 * Add filter at receiver
	 * @param lowId Add the ID range to the filter
	 * @param highId Add the ID range to the filter
	 */
	public void addFilter(final int lowId, final int highId)
	{
		pcan.FilterMessages(channel, lowId, highId, mode);
	}
	
	/**
	 * Clears all messages and opens the receiver to receive everything
	 */
	public void clearFilter()
	{
		pcan.SetValue(channel, TPCANParameter.PCAN_MESSAGE_FILTER, TPCANParameterValue.PCAN_FILTER_OPEN, 1);
	}
	
	/**
	 * Get the next message in queue at the receiver
	 * @return Next message
	 * @note There is no blocking thread, in case of low traffic, it's possible that the method returns null
	 */
	public CanMessage getNextMessage()
	{
		CanMessage msg;
		TPCANMsg pcanMsg = new TPCANMsg();
		TPCANStatus status = pcan.Read(channel, pcanMsg, null);
		if (status == TPCANStatus.PCAN_ERROR_OK)
		{
			msg = new CanMessage();
			msg.id = pcanMsg.getID();
			msg.dlc = pcanMsg.getLength();
			byte[] tmpData = pcanMsg.getData();
			// Only dlc bytes are copied from the frame data.
			for (int i = 0; i < msg.dlc; i++)
			{
				msg.data[i] = tmpData[i];
			}
			// The type can combine several flags, so each flag is tested by bitmask.
			msg.isExtendedId = ((pcanMsg.getType() & TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue()) != 0);
			msg.isRTR = ((pcanMsg.getType() & TPCANMessageType.PCAN_MESSAGE_RTR.getValue()) != 0);
		}
		else
		{
			msg = null;
		}
		
		return msg;
	}
	
	/**
	 * Inner Class representing Messages to be sent out at given delay
	 */
	class TimedMessage
	{
		private long delay;
		private CanMessage msg;
		private PCAN pcan;
		/** The thread that sends, null when stopped; a thread ends once it is no longer this one */
		private volatile Thread sender;
		
		TimedMessage(PCAN pcan, int id, short[] data, final long delay, final boolean isExtendedId, final boolean isRTR)
		{
			this.pcan = pcan;
			this.delay = delay;
			msg = new CanMessage(id, data);
			msg.setExtendedId(isExtendedId);
			msg.setRTR(isRTR);
		}
		
		TimedMessage(PCAN pcan, int id, short[] data, final long delay, final boolean isExtendedId)
		{
			this(pcan, id, data, delay, isExtendedId, false);
		}
		
		TimedMessage(PCAN pcan, int id, short[] data, final long delay)
		{
			this(pcan, id, data, delay, false);
		}
		
		/**
		 * Each start runs its own thread, and the thread of an earlier start ends when it wakes. A
		 * frame is written before the first sleep, so it goes out immediately.
		 */
		void start()
		{
			sender = new Thread()
			{
				public void run()
				{
					do
					{
						pcan.pcan.Write(pcan.channel, getPCANMsg());
						try
						{
							Thread.sleep(delay);
						}
						catch (InterruptedException iex)
						{
							break; // stop sending when interrupted
						}
					} while (sender == this);
				}
			};
			sender.start();
		}
		
		void stop()
		{
			// The sending loop checks only after its sleep, so its thread ends up to delay ms
			// later, without sending again.
			sender = null;
		}
		
		private TPCANMsg getPCANMsg()
		{
			byte type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
			if (msg.isExtendedId())
			{
				type = TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
			}
			if (msg.isRTR())
			{
				type |= TPCANMessageType.PCAN_MESSAGE_RTR.getValue();
			}
			byte[] data = msg.getSignedData();
			return new TPCANMsg(msg.getId(), type, (byte)data.length, data);
		}
	}
}
