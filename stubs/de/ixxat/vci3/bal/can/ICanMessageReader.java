/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.

 */
package de.ixxat.vci3.bal.can;

public class ICanMessageReader {

	private final ICanChannel channel;

	ICanMessageReader(final ICanChannel channel) {

		this.channel = channel;
	}

	/** @return the number of messages waiting */
	public int GetFillCount() {

		return channel.fillCount();
	}

	/** Move the oldest waiting message into msg; with none waiting it throws. */
	public CanMessage ReadMessage(final CanMessage msg) {

		return ICanChannel.copy(channel.take(), msg);
	}

	public void Dispose() {

		// nothing held
	}
}
