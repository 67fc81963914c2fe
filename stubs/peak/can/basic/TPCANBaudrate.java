/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here; see PCANBasic.
 */
package peak.can.basic;

public enum TPCANBaudrate
{
	PCAN_BAUD_1M, PCAN_BAUD_800K, PCAN_BAUD_500K, PCAN_BAUD_250K, PCAN_BAUD_125K, PCAN_BAUD_100K,
	PCAN_BAUD_50K, PCAN_BAUD_20K, PCAN_BAUD_10K, PCAN_BAUD_5K
}
