/*
 * Tests the VXI11 client against a local VXI11Instrument, which keeps the bytes that device_write
 * sends and hands them back on device_read. Each test gets a freshly started instrument and stops
 * it afterwards, so bytes left unread in one test never reach the next. The tests cover byte and
 * int round trips, reads split at a terminator, a refused second open, the instrument's empty-read
 * error code, and failures once the instrument stops.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import instrument.VXI11Instrument;

/** Against the stand-in instrument on 127.0.0.1, which echoes what is written to it. */
public class VXI11Test {

	private VXI11Instrument instrument;

	@Before
	public void startInstrument() throws Exception {

		instrument = new VXI11Instrument();
		instrument.start();
	}

	@After
	public void stopInstrument() {

		instrument.stopRpcProcessing();
	}

	private static byte[] ascii(final String text) {

		return text.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void writesAndReadsResponses() throws Exception {

		VXI11 vxi = new VXI11("127.0.0.1");
		vxi.fopen();
		assertTrue(vxi.isConnected());

		vxi.write(ascii("*IDN?\n"));
		assertArrayEquals(ascii("*IDN?\n"), vxi.read());

		vxi.setEoi(true);
		// The value 0x1FF is expected back as 255, so only its low 8 bits survive the round trip.
		vxi.fwrite(new int[] { 1, 2, 0x1FF });
		assertEquals(1, vxi.fread());
		assertEquals(2, vxi.fread());
		assertEquals(255, vxi.fread());

		vxi.fwrite(new int[] { 10, 20, 30 });
		assertArrayEquals(new int[] { 10, 20, 30 }, vxi.fread(3));

		// The instrument ends a read at the terminator byte and keeps the rest for the next read,
		// so one write yields two reads.
		vxi.setTerminator((byte) '\n');
		vxi.write(ascii("first\nsecond\n"));
		assertArrayEquals(ascii("first\n"), vxi.read());
		assertArrayEquals(ascii("second\n"), vxi.read());

		vxi.fclose();
		assertFalse(vxi.isConnected());
		// Closing an already closed connection must not throw.
		vxi.fclose();
	}

	@Test
	public void refusesSecondOpenAndReportsDeviceErrors() throws Exception {

		VXI11 vxi = new VXI11("127.0.0.1");
		vxi.fopen();
		try {
			assertEquals("Already connected", assertThrows(IOException.class, vxi::fopen).getMessage());
			// Nothing has been written, so the instrument answers the read with its error code 15.
			assertEquals("Error reading from target - Code: 15",
				assertThrows(IOException.class, vxi::read).getMessage());
		}
		finally {
			vxi.fclose();
		}
	}

	@Test
	public void reportsLostInstrument() throws Exception {

		VXI11 vxi = new VXI11("127.0.0.1");
		vxi.fopen();
		// Stopping the instrument mid-session makes both the next write and the close fail.
		instrument.stopRpcProcessing();
		assertThrows(IOException.class, () -> vxi.fwrite(new int[] { 1 }));
		assertThrows(IOException.class, vxi::fclose);
	}
}
