package at.lcm.communication.hardware;

/**
 * One CAN frame: identifier, data length code, up to 8 data bytes, and the flags for a 29-bit
 * (extended) identifier and a remote transmission request.
 */
public class CanMessage
{
	/** CAN identifier */
	public int id;
	/** Number of valid bytes in data */
	public int dlc;
	/** Data bytes, only the first dlc of them are valid */
	public byte[] data;
	/** true for a 29-bit identifier, false for an 11-bit one */
	public boolean isExtendedId;
	/** true for a remote transmission request */
	public boolean isRTR;

	/**
	 * Create an empty message with room for 8 data bytes
	 */
	public CanMessage()
	{
		data = new byte[8];
	}

	/**
	 * Create a standard data message
	 * @param id CAN identifier
	 * @param data data bytes, each value's low 8 bits are used
	 */
	public CanMessage(int id, short[] data)
	{
		this.id = id;
		this.dlc = data.length;
		this.data = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			this.data[i] = (byte) data[i];
		}
	}

	public int getId()
	{
		return id;
	}

	/**
	 * @return the dlc valid data bytes
	 */
	public byte[] getSignedData()
	{
		byte[] signedData = new byte[dlc];
		System.arraycopy(data, 0, signedData, 0, dlc);
		return signedData;
	}

	public boolean isExtendedId()
	{
		return isExtendedId;
	}

	public void setExtendedId(boolean isExtendedId)
	{
		this.isExtendedId = isExtendedId;
	}

	public boolean isRTR()
	{
		return isRTR;
	}

	public void setRTR(boolean isRTR)
	{
		this.isRTR = isRTR;
	}
}
