/*
 * Tests a pair of CAN adapters on buses 1 and 2 at 125 kbit/s, each sending on the identifier the
 * other receives on. openBoth gives each test freshly opened adapters, and closeBoth closes them
 * afterwards. The tests cover byte streams split over frames, remote requests, receive filters,
 * periodic messages, rejected calls with their errors, and the configuration's XML round trip.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/** Two PEAK adapters on the stand-in's virtual CAN bus. */
public class PCANTest {

	private PCAN a;
	private PCAN b;

	@Before
	public void openBoth() throws Exception {

		// The fourth argument is the receive ID and the fifth is the transmit ID, as
		// configurationSurvivesXml shows. So a sends on 0x7F0, which b receives, and b sends on
		// 0x7F1, which a receives.
		a = new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD, 0x7F1, 0x7F0);
		b = new PCAN(TPCANHandle.PCAN_USBBUS2, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD, 0x7F0, 0x7F1);
		a.fopen();
		b.fopen();
	}

	@After
	public void closeBoth() {

		a.fclose();
		b.fclose();
	}

	/** Takes every waiting message and gives their number. */
	private static int drain(final PCAN pcan) {

		// Counts calls until getNextMessage returns null, which leaves b's receive queue empty for
		// the next assertion.
		int count = 0;
		while (pcan.getNextMessage() != null) {
			count++;
		}
		return count;
	}

	@Test
	public void carriesDataAcrossFramesAndRemoteRequests() throws Exception {

		// The values fall from 255 by 13 per step, down to 255 - 13*19 = 8, so all stay within
		// 0..255. Twenty bytes need more than two 8-byte frames.
		int[] data = new int[20];
		for (int i = 0; i < data.length; i++) {
			data[i] = 255 - 13 * i;
		}
		a.fwrite(data);
		assertArrayEquals(data, b.fread(20));

		// The eight bytes go out together, yet fread(3) and then fread(5) return them in order, so
		// reads need not match frame borders.
		b.fwrite(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertArrayEquals(new int[] { 1, 2, 3 }, a.fread(3));
		assertArrayEquals(new int[] { 4, 5, 6, 7, 8 }, a.fread(5));

		// A remote request carries no data. b gets it with dlc 4, the RTR flag set and a standard
		// identifier, and nothing else is waiting.
		a.writeMessageRTR(0x7F0, (byte) 4, false);
		CanMessage msg = b.getNextMessage();
		assertEquals(0x7F0, msg.getId());
		assertEquals(4, msg.dlc);
		assertTrue(msg.isRTR());
		assertFalse(msg.isExtendedId());
		assertNull(b.getNextMessage());
	}

	@Test
	public void receivesOnlyWhatItsFiltersPass() throws Exception {

		// b's only receive ID is 0x7F0, so without a filter the frame on 0x123 never reaches it.
		a.fwrite(0x123, new int[] { 1 });
		assertNull(b.getNextMessage());

		b.addFilter(0x123);
		a.fwrite(0x123, new int[] { 2 });
		assertEquals(0x123, b.getNextMessage().getId());

		// After setRxId(0x200), fread(1) yields the byte sent on 0x200. The test then asserts that
		// no message waits, although a filter for 0x123 was added above.
		b.setRxId(0x200);
		a.fwrite(0x200, new int[] { 3 });
		a.fwrite(0x123, new int[] { 4 });
		a.fwrite(0x7F0, new int[] { 5 });
		assertArrayEquals(new int[] { 3 }, b.fread(1));
		assertNull(b.getNextMessage());
	}

	@Test
	public void sendsTimedMessagesUntilStopped() throws Exception {

		// With a 20 ms period, 200 ms of sending would give about ten frames, so at least 3 is a
		// loose lower bound. After the stop, nothing more may arrive.
		a.setTimedMessage(0x7F0, new short[] { 0xAA, 0x55 }, 20, false);
		a.startTimedMessage(0x7F0);
		Thread.sleep(200);
		a.stopTimedMessage(0x7F0);
		Thread.sleep(100);
		assertTrue(drain(b) >= 3);
		Thread.sleep(100);
		assertNull(b.getNextMessage());

		// set again while it runs: the running one stops
		a.startTimedMessage(0x7F0);
		Thread.sleep(100);
		// The new 400 ms period and one-byte payload replace the running entry. After the drain,
		// no frame arrives within the next 100 ms.
		a.setTimedMessage(0x7F0, new short[] { 1 }, 400, false);
		Thread.sleep(100);
		drain(b);
		Thread.sleep(100);
		assertNull(b.getNextMessage());

		// stopped and started within one period: one sender, frames at 0, 0 and 400 ms
		a.startTimedMessage(0x7F0);
		a.stopTimedMessage(0x7F0);
		a.startTimedMessage(0x7F0);
		// A 600 ms window covers the sends at 0 and 400 ms but not the one at 800 ms. The extra
		// 400 ms after stopping lets late frames land before counting.
		Thread.sleep(600);
		a.stopTimedMessage(0x7F0);
		Thread.sleep(400);
		assertEquals(3, drain(b));

		// Starting or stopping an ID never given to setTimedMessage throws an exception with this
		// exact text.
		assertEquals("Message with ID 0x123 doesn't exist",
			assertThrows(Exception.class, () -> a.startTimedMessage(0x123)).getMessage());
		assertEquals("Message with ID 0x123 doesn't exist",
			assertThrows(Exception.class, () -> a.stopTimedMessage(0x123)).getMessage());
	}

	@Test
	public void refusesBusyChannelZeroCountAndTimesOut() throws Exception {

		// Bus 1 is already open through a, so a second adapter on the same handle must fail to
		// open with an IOException.
		assertThrows(IOException.class, new PCAN(TPCANHandle.PCAN_USBBUS1)::fopen);
		// A count of zero is rejected, whereas fread(0) on Serial and TCPIP returns what is
		// waiting.
		assertThrows(IllegalArgumentException.class, () -> b.fread(0));
		b.setTimeOut(200);
		// Nothing is sent to b, so after the 200 ms timeout fread throws an IOException whose
		// message is Timeout.
		assertEquals("Timeout", assertThrows(IOException.class, () -> b.fread(1)).getMessage());
	}

	@Test
	public void configurationSurvivesXml() throws Exception {

		// Extended mode with 29-bit IDs above 0x7FF checks that large IDs survive the round trip.
		// toString prints them in lower-case hex.
		PCAN saved = new PCAN(TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_500K, TPCANMode.PCAN_MODE_EXTENDED,
			0x18FF0001, 0x18FF0002);
		PCAN loaded = new PCAN();
		// Xml.save produces the stored form, and Xml.load applies it to a default-constructed
		// adapter. Equal toString output is the test's stand for equal configuration.
		Xml.load(loaded, Xml.save(saved));
		assertEquals(saved.toString(), loaded.toString());
		assertTrue(loaded.toString().contains("Tx-ID:    0x18ff0002"));
	}
}
