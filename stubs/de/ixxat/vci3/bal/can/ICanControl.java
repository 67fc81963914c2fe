/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.
 *
 * The controller of an adapter's CAN line and its receive filters. A filter compares the value
 * (identifier << 1 | RTR bit) with a code in the bits that its mask sets. A message passes when
 * it matches the acceptance filter or any entry of the filter list.
 */
package de.ixxat.vci3.bal.can;

import java.util.ArrayList;
import java.util.List;

public class ICanControl {

	private boolean isStarted;
	private int accCode;
	private int accMask;
	private final List<int[]> filterList = new ArrayList<int[]>();

	public void InitLine(final int operatingMode, final CanBitrate bitrate) {

		isStarted = false;
	}

	public void SetAccFilter(final int select, final int code, final int mask) {

		accCode = code;
		accMask = mask;
	}

	public void AddFilterIds(final int select, final int code, final int mask) {

		filterList.add(new int[] { code, mask });
	}

	public void StartLine() {

		isStarted = true;
	}

	/** Stop the line and drop the filters. */
	public void Dispose() {

		isStarted = false;
		accCode = 0;
		accMask = 0;
		filterList.clear();
	}

	/** @return whether the line is started and a filter passes the message */
	boolean receives(final CanMessage msg) {

		int value = msg.m_dwIdentifier << 1 | (msg.m_fRemoteTransmissionRequest ? 1 : 0);
		if (!isStarted) {
			return false;
		}
		if ((value & accMask) == (accCode & accMask)) {
			return true;
		}
		for (int[] entry : filterList) {
			if ((value & entry[1]) == (entry[0] & entry[1])) {
				return true;
			}
		}
		return false;
	}
}
