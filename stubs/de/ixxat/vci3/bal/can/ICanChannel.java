/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.
 *
 * A message channel of an adapter. Every activated channel in the JVM hangs on one virtual CAN
 * bus: a message written on one channel is queued at every other channel whose adapter's line is
 * started and whose filters pass it.
 */
package de.ixxat.vci3.bal.can;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ICanChannel {

	private static final List<ICanChannel> bus = new ArrayList<ICanChannel>();

	private final ICanControl control;
	private final Deque<CanMessage> received = new ArrayDeque<CanMessage>();

	ICanChannel(final ICanControl control) {

		this.control = control;
	}

	public void Initialize(final short rxFifoSize, final short txFifoSize) {

		received.clear();
	}

	public void Activate() {

		synchronized (bus) {
			bus.add(this);
		}
	}

	public void Deactivate() {

		synchronized (bus) {
			bus.remove(this);
		}
	}

	/** Release the channel: it leaves the bus. */
	public void Dispose() {

		Deactivate();
	}

	public ICanMessageReader GetMessageReader() {

		return new ICanMessageReader(this);
	}

	public ICanMessageWriter GetMessageWriter() {

		return new ICanMessageWriter(this);
	}

	void send(final CanMessage msg) {

		synchronized (bus) {
			for (ICanChannel channel : bus) {
				if (channel != this && channel.control.receives(msg)) {
					channel.received.add(copy(msg, new CanMessage()));
				}
			}
		}
	}

	/** Copy the fields of one message into another. */
	static CanMessage copy(final CanMessage from, final CanMessage to) {

		to.m_abData = from.m_abData.clone();
		to.m_bDataLength = from.m_bDataLength;
		to.m_dwIdentifier = from.m_dwIdentifier;
		to.m_fExtendedFrameFormat = from.m_fExtendedFrameFormat;
		to.m_fRemoteTransmissionRequest = from.m_fRemoteTransmissionRequest;
		return to;
	}

	int fillCount() {

		synchronized (bus) {
			return received.size();
		}
	}

	CanMessage take() {

		synchronized (bus) {
			if (received.isEmpty()) {
				throw new IllegalStateException("receive FIFO empty");
			}
			return received.poll();
		}
	}
}
