/*
 * Stand-in for PEAK's PCAN-Basic Java API, which needs PEAK's driver and a PCAN-USB adapter that
 * these machines do not have. Only what the library calls is here.
 *
 * Every initialized channel in the JVM hangs on one virtual CAN bus: a frame written on one
 * channel is queued at every other initialized channel whose receive filter passes its ID.
 */
package peak.can.basic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

public class PCANBasic
{
	/** A channel on the bus: its receive queue and filter */
	private static class Channel
	{
		final Deque<TPCANMsg> queue = new ArrayDeque<TPCANMsg>();
		boolean isFilterOpen = true;
		int fromId;
		int toId;

		boolean passes(int id)
		{
			return isFilterOpen || (id >= fromId && id <= toId);
		}
	}

	/** The initialized channels of the JVM */
	private static final Map<TPCANHandle, Channel> bus = new EnumMap<TPCANHandle, Channel>(TPCANHandle.class);

	public boolean initializeAPI()
	{
		return true;
	}

	/**
	 * Put the channel on the bus with an empty queue and an open filter; a channel that is on the
	 * bus already is in use. The other arguments only matter to a real adapter.
	 */
	public TPCANStatus Initialize(TPCANHandle channel, TPCANBaudrate baudrate, TPCANType hwType, int ioPort,
			short interrupt)
	{
		synchronized (bus)
		{
			return bus.putIfAbsent(channel, new Channel()) == null ? TPCANStatus.PCAN_ERROR_OK
					: TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
	}

	public TPCANStatus Uninitialize(TPCANHandle channel)
	{
		synchronized (bus)
		{
			return bus.remove(channel) != null ? TPCANStatus.PCAN_ERROR_OK : TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
	}

	/** Empty the receive queue */
	public TPCANStatus Reset(TPCANHandle channel)
	{
		synchronized (bus)
		{
			Channel ch = bus.get(channel);
			if (ch == null)
			{
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			ch.queue.clear();
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}

	/**
	 * Narrow an open filter to the IDs fromId to toId, or widen a narrowed one so that it also
	 * holds them.
	 */
	public TPCANStatus FilterMessages(TPCANHandle channel, int fromId, int toId, TPCANMode mode)
	{
		synchronized (bus)
		{
			Channel ch = bus.get(channel);
			if (ch == null)
			{
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			if (ch.isFilterOpen)
			{
				ch.isFilterOpen = false;
				ch.fromId = fromId;
				ch.toId = toId;
			}
			else
			{
				ch.fromId = Math.min(ch.fromId, fromId);
				ch.toId = Math.max(ch.toId, toId);
			}
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}

	/** PCAN_MESSAGE_FILTER set to PCAN_FILTER_OPEN opens the filter for every ID */
	public TPCANStatus SetValue(TPCANHandle channel, TPCANParameter parameter, TPCANParameterValue value,
			int bufferLength)
	{
		synchronized (bus)
		{
			Channel ch = bus.get(channel);
			if (ch == null)
			{
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			ch.isFilterOpen = true;
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}

	public TPCANStatus Write(TPCANHandle channel, TPCANMsg msg)
	{
		synchronized (bus)
		{
			if (!bus.containsKey(channel))
			{
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			for (Map.Entry<TPCANHandle, Channel> other : bus.entrySet())
			{
				if (other.getKey() != channel && other.getValue().passes(msg.getID()))
				{
					TPCANMsg copy = new TPCANMsg();
					copy.copyFrom(msg);
					other.getValue().queue.add(copy);
				}
			}
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}

	/**
	 * Move the oldest received frame into msg. This stand-in keeps no timestamps, so
	 * timestamp is not used.
	 */
	public TPCANStatus Read(TPCANHandle channel, TPCANMsg msg, Object timestamp)
	{
		synchronized (bus)
		{
			Channel ch = bus.get(channel);
			if (ch == null)
			{
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			if (ch.queue.isEmpty())
			{
				return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
			}
			msg.copyFrom(ch.queue.poll());
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}
}
