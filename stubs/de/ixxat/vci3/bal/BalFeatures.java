/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3.bal;

public class BalFeatures {

	public short m_wBusSocketCount;

	/** the bus type of each socket, 1 for CAN */
	public short[] m_awBusType;
}
