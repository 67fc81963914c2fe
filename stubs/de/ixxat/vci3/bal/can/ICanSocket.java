/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3.bal.can;

public class ICanSocket {

	private final ICanControl control;

	public ICanSocket(final ICanControl control) {

		this.control = control;
	}

	public ICanChannel CreateChannel(final boolean exclusive) {

		return new ICanChannel(control);
	}

	public void Dispose() {

		// nothing held
	}
}
