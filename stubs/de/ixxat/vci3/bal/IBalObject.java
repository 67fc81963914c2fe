/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.
 *
 * The bus access layer of an adapter with one CAN socket.
 */
package de.ixxat.vci3.bal;

import de.ixxat.vci3.bal.can.ICanControl;
import de.ixxat.vci3.bal.can.ICanSocket;

public class IBalObject {

	private final ICanControl control = new ICanControl();

	public BalFeatures GetFeatures() {

		BalFeatures features = new BalFeatures();
		features.m_wBusSocketCount = 1;
		features.m_awBusType = new short[] { 1 };
		return features;
	}

	/**
	 * Open an interface of the socket: 0 gives its ICanControl, 2 its ICanSocket.
	 */
	public Object OpenSocket(final short socket, final int socketInterface) {

		if (socket != 0 || (socketInterface != 0 && socketInterface != 2)) {
			throw new IllegalArgumentException("no interface " + socketInterface + " on socket " + socket);
		}
		return socketInterface == 0 ? control : new ICanSocket(control);
	}

	public void Dispose() {

		// nothing held
	}
}
