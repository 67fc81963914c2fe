/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.
 *
 * Lists the adapters of the system property vci.devices, their object IDs counting from 1.
 */
package de.ixxat.vci3;

import java.util.NoSuchElementException;

public class IVciEnumDevice {

	private final String[] hardwareIds = System.getProperty("vci.devices", "").split(",");
	private int next = 0;

	/** The next adapter; after the last one it throws NoSuchElementException. */
	public VciDeviceInfo Next() {

		while (next < hardwareIds.length && hardwareIds[next].trim().isEmpty()) {
			next++;
		}
		if (next >= hardwareIds.length) {
			throw new NoSuchElementException("no more devices");
		}
		VciDeviceInfo info = new VciDeviceInfo();
		info.m_strUniqueHardwareId = hardwareIds[next].trim();
		info.m_qwVciObjectId = ++next;
		return info;
	}

	public void Dispose() {

		// nothing held
	}
}
