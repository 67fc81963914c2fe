/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here; see PCANBasic.
 */
package peak.can.basic;

public enum TPCANMode
{
	PCAN_MODE_STANDARD, PCAN_MODE_EXTENDED
}
