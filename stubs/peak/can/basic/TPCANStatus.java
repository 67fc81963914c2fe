/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here; see PCANBasic.
 */
package peak.can.basic;

public enum TPCANStatus
{
	/** done */
	PCAN_ERROR_OK,
	/** the receive queue is empty */
	PCAN_ERROR_QRCVEMPTY,
	/** the channel is not initialized, or is in use when initialized */
	PCAN_ERROR_INITIALIZE
}
