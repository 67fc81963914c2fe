/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3.bal.can;

import java.util.Arrays;

public class CanMessage {

	public byte[] m_abData = new byte[8];

	public byte m_bDataLength;

	public int m_dwIdentifier;

	public boolean m_fExtendedFrameFormat;

	public boolean m_fRemoteTransmissionRequest;

	@Override
	public String toString() {

		return String.format("ID 0x%x%s%s DLC %d data %s", m_dwIdentifier, m_fExtendedFrameFormat ? " ext" : "",
			m_fRemoteTransmissionRequest ? " RTR" : "", m_bDataLength, Arrays.toString(m_abData));
	}
}
