/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here; see PCANBasic.
 */
package peak.can.basic;

public class TPCANMsg
{
	private int id;
	private byte type;
	private byte length;
	private byte[] data;

	public TPCANMsg()
	{
		data = new byte[8];
	}

	public TPCANMsg(int id, byte type, byte length, byte[] data)
	{
		this.id = id;
		this.type = type;
		this.length = length;
		this.data = data.clone();
	}

	/** Make this message a copy of the given one */
	void copyFrom(TPCANMsg msg)
	{
		id = msg.id;
		type = msg.type;
		length = msg.length;
		data = msg.data.clone();
	}

	public int getID()
	{
		return id;
	}

	public byte getType()
	{
		return type;
	}

	public byte getLength()
	{
		return length;
	}

	public byte[] getData()
	{
		return data;
	}
}
