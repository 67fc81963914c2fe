/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here; see PCANBasic.
 */
package peak.can.basic;

public enum TPCANMessageType
{
	/** 11-bit identifier */
	PCAN_MESSAGE_STANDARD((byte) 0x00),
	/** remote transmission request, ORed onto one of the others */
	PCAN_MESSAGE_RTR((byte) 0x01),
	/** 29-bit identifier */
	PCAN_MESSAGE_EXTENDED((byte) 0x02);

	private final byte value;

	private TPCANMessageType(byte value)
	{
		this.value = value;
	}

	public byte getValue()
	{
		return value;
	}
}
