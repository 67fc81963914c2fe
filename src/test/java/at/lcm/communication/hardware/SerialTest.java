/*
 * Tests the serial interface against a virtual null-modem. Once per class, socat links two
 * pseudo-terminals under /dev/ttyS50 and /dev/ttyS51, so bytes written on one end are read on the
 * other. The tests cover transfer, port listing, open state, timeouts, rejected text settings, the
 * XML form with a numeric port, and the deprecated numeric constructor.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two ends of a virtual null-modem made by socat. */
public class SerialTest {

	private static final String END_A = "/dev/ttyS50";
	private static final String END_B = "/dev/ttyS51";

	private static Process socat;

	@BeforeClass
	public static void startNullModem() throws Exception {

		// The raw and echo=0 options stop the pseudo-terminals from altering or echoing bytes,
		// which the exact byte comparisons depend on.
		socat = new ProcessBuilder("socat", "pty,link=" + END_A + ",raw,echo=0", "pty,link=" + END_B + ",raw,echo=0")
			.inheritIO().start();
		// Waits at most 100 times 50 ms, so 5 seconds, for both links to exist. If they never
		// appear it carries on silently, and the tests then fail when opening.
		for (int i = 0; i < 100 && !(new File(END_A).exists() && new File(END_B).exists()); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopNullModem() {

		socat.destroy();
	}

	private static Serial open(final String port) throws Exception {

		// The arguments are baud rate, data bits, parity, stop bits, port and flow control, in the
		// order refusesInvalidTextValues also uses.
		Serial serial = new Serial("115200", "8", "none", "1", port, "none");
		serial.fopen();
		return serial;
	}

	@Test
	public void carriesBytesAcrossTheNullModem() throws Exception {

		List<String> ports = Arrays.asList(Serial.getPortNames());
		// Both virtual links must be in the port list, and the assertion message prints the list
		// when they are not.
		assertTrue(ports.toString(), ports.contains(END_A) && ports.contains(END_B));

		Serial a = open(END_A);
		Serial b = open(END_B);
		try {
			assertTrue(a.isOpen());
			assertFalse(a.isDSR());
			// 0x1FF arrives as 255, because only the low 8 bits of each value are sent.
			a.fwrite(new int[] { 1, 0x1FF, 3 });
			assertArrayEquals(new int[] { 1, 255, 3 }, b.fread(3));
			a.fwrite(65);
			assertEquals(65, b.fread());

			a.fwrite(new int[] { 4, 5, 6 });
			// Polls for up to 100 times 20 ms until all three bytes have arrived. fread(0) then
			// returns exactly what is waiting, rather than being rejected.
			for (int i = 0; i < 100 && b.getRxAvailable() < 3; i++) {
				Thread.sleep(20);
			}
			assertTrue(b.isRxAvailable());
			assertArrayEquals(new int[] { 4, 5, 6 }, b.fread(0));

			// 40000 bytes repeat 0..255. The write runs on a pool thread while this thread reads,
			// so a write that blocks on a full buffer is drained at the same time. sent.get() then
			// rethrows any write failure.
			int[] many = new int[40000];
			Arrays.setAll(many, i -> i & 0xFF);
			Future<?> sent = ForkJoinPool.commonPool().submit(() -> {
				a.fwrite(many);
				return null;
			});
			assertArrayEquals(many, b.fread(many.length));
			sent.get();
		}
		finally {
			a.fclose();
			b.fclose();
		}
		// After fclose the same object reports closed and can be opened again.
		assertFalse(a.isOpen());
		a.fopen();
		assertTrue(a.isOpen());
		a.fclose();
	}

	@Test
	public void refusesInvalidTextValues() {

		// Each row gives baud rate, data bits, parity, stop bits and flow control, then the word
		// expected after Invalid in the message. The port is fixed at END_A, so only the one bad
		// value can fail.
		String[][] cases = { { "fast", "8", "none", "1", "none", "Baud rate" }, { "9600", "9", "none", "1", "none", "Data bits" },
			{ "9600", "8", "high", "1", "none", "Parity" }, { "9600", "8", "none", "3", "none", "Stop bits" },
			{ "9600", "8", "none", "1", "magic", "Flow Control" } };
		for (String[] c : cases) {
			Exception e = assertThrows(Exception.class, () -> new Serial(c[0], c[1], c[2], c[3], END_A, c[4]));
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid " + c[5]));
		}
	}

	@Test
	public void reportsOpenStateAndTimeoutErrors() throws Exception {

		// socat does not create ttyS59, so opening it fails and the message names the port.
		Serial missing = new Serial("9600", "8", "none", "1", "/dev/ttyS59", "none");
		assertEquals("Port '/dev/ttyS59' does not exist on this system",
			assertThrows(IOException.class, missing::fopen).getMessage());

		Serial closed = new Serial("9600", "8", "none", "1", END_A, "none");
		// Writing or reading before fopen fails with the same message instead of opening the port.
		assertEquals("Connection not opened", assertThrows(IOException.class, () -> closed.fwrite(1)).getMessage());
		assertEquals("Connection not opened", assertThrows(IOException.class, () -> closed.fread(1)).getMessage());

		Serial b = open(END_B);
		try {
			assertEquals("Connection already open", assertThrows(IOException.class, b::fopen).getMessage());
			b.setTimeOut(200);
			long start = System.nanoTime();
			assertEquals("Timeout", assertThrows(IOException.class, () -> b.fread(1)).getMessage());
			// At least 150 ms must pass for the 200 ms timeout, which shows the read really waited
			// rather than failing at once.
			assertTrue(System.nanoTime() - start >= 150_000_000L);
		}
		finally {
			b.fclose();
		}
	}

	@Test
	public void configurationSurvivesXmlWithNumericPort() throws Exception {

		// The saved XML keeps port 4 as given, while loading turns it into COM4. 1.5 stop bits and
		// rtscts also pass through the text parser unchanged.
		Serial saved = new Serial("9600", "7", "even", "1.5", "4", "rtscts");
		Serial loaded = new Serial();
		Xml.load(loaded, Xml.save(saved));
		assertEquals(Xml.save(saved).replace("<Port>4</Port>", "<Port>COM4</Port>"), Xml.save(loaded));
		assertTrue(loaded.toString().contains("Port:     COM4"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void takesTheDeprecatedNumericCodes() throws Exception {

		// The equal XML output shows that the numeric codes map onto the enums: stop-bit code 3 is
		// 1.5 stop bits and port 4 is COM4.
		Serial byCodes = new Serial(9600, 8, Serial.PARITY_ODD, 3, 4, Serial.FLOWCONTROL_XONXOFF);
		Serial byEnums = new Serial(9600, Serial.Databits.BITS_8, Serial.Parity.ODD, Serial.Stopbits.STOPBITS_1_5, "COM4",
			Serial.FlowControl.XONXOFF);
		assertEquals(Xml.save(byEnums), Xml.save(byCodes));
	}
}
