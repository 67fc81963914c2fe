/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3;

public class VciDeviceInfo {

	public String m_strUniqueHardwareId;

	public long m_qwVciObjectId;
}
