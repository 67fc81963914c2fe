/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3.bal.can;

public class ICanMessageWriter {

	private final ICanChannel channel;

	ICanMessageWriter(final ICanChannel channel) {

		this.channel = channel;
	}

	/** Put the message on the bus. */
	public void WriteMessage(final CanMessage msg) {

		channel.send(msg);
	}

	public void Dispose() {

		// nothing held
	}
}
