/*
 * Tests the CAN interface over two attached adapters named by the system property vci.devices,
 * which is set once per class before any adapter is created. Each test gets a fresh open pair
 * whose transmit and receive IDs cross, so a's writes reach b and b's writes reach a. Both are
 * closed afterwards.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two IXXAT adapters on the stand-in's virtual CAN bus, attached through the property vci.devices. */
public class VCICANTest {

	private VCICAN a;
	private VCICAN b;

	@BeforeClass
	public static void attachAdapters() {

		System.setProperty("vci.devices", "HW000001,HW000002");
	}

	@Before
	public void openBoth() throws Exception {

		// The fourth argument is the receive ID and the fifth the transmit ID, as the note on
		// a.fwrite in receivesOnlyWhatItsFiltersPass confirms.
		a = new VCICAN("HW000001", VCICAN.Baudrate.BAUDRATE_125K, (short) 0, 0x7f1, 0x7f0);
		b = new VCICAN("HW000002", VCICAN.Baudrate.BAUDRATE_125K, (short) 0, 0x7f0, 0x7f1);
		a.fopen();
		b.fopen();
	}

	@After
	public void closeBoth() throws IOException {

		a.fclose();
		b.fclose();
	}

	@Test
	public void carriesDataAcrossMessages() throws Exception {

		assertArrayEquals(new String[] { "HW000001", "HW000002" }, VCICAN.getDeviceIdentifiers());
		assertTrue(a.isConnected());

		int[] data = new int[20];
		for (int i = 0; i < data.length; i++) {
			data[i] = 255 - 13 * i;
		}
		a.fwrite(data);
		// 20 bytes at 8 per message make 3 messages (8 + 8 + 4), so getRxAvailable counts messages
		// here, not bytes.
		assertEquals(3, b.getRxAvailable());
		assertTrue(b.isRxAvailable());
		assertArrayEquals(data, b.fread(20));

		b.fwrite(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		assertArrayEquals(new int[] { 1, 2, 3 }, a.fread(3));
		assertArrayEquals(new int[] { 4, 5, 6, 7, 8 }, a.fread(5));
		// The two reads together took all 8 bytes of the one message, so nothing is left waiting.
		assertFalse(a.isRxAvailable());

		// a is closed here and closed again by closeBoth, so a second fclose must not throw.
		a.fclose();
		assertFalse(a.isConnected());
	}

	@Test
	public void receivesOnlyWhatItsFiltersPass() throws Exception {

		a.writeData(0x123, new int[] { 1 });
		// The message on 0x123 is not counted until a filter for that ID is added.
		assertEquals(0, b.getRxAvailable());
		b.addFilter(0x123);
		a.writeData(0x123, new int[] { 2 });
		assertArrayEquals(new int[] { 2 }, b.fread(1));

		b.setRxId(0x200);
		a.fwrite(new int[] { 4 }); // to the old RX ID 0x7f0
		a.writeData(0x123, new int[] { 5 });
		a.writeData(0x200, new int[] { 3 });
		// Once the receive ID moves to 0x200, the byte sent on 0x7f0 is no longer read. The
		// filtered 0x123 byte and the 0x200 byte arrive in send order.
		assertArrayEquals(new int[] { 5, 3 }, b.fread(2));

		a.writeRTR(0x300, (byte) 2);
		assertEquals(0, b.getRxAvailable());
		// The remote request on 0x300 is counted only after the filter is added with true as its
		// second argument.
		b.addFilter(0x300, true);
		a.writeRTR(0x300, (byte) 2);
		assertEquals(1, b.getRxAvailable());
	}

	@Test
	public void reportsMissingDeviceNoCanSocketAndTimeout() throws Exception {

		assertEquals("Device 'HW999999' not found",
			assertThrows(IOException.class, new VCICAN("HW999999")::fopen).getMessage());
		// With 1 as the third argument, opening fails with an IOException and the adapter stays
		// disconnected.
		VCICAN noSocket = new VCICAN("HW000001", VCICAN.Baudrate.BAUDRATE_125K, (short) 1);
		assertThrows(IOException.class, noSocket::fopen);
		assertFalse(noSocket.isConnected());
		b.setTimeOut(200);
		assertThrows(IOException.class, () -> b.fread(1));
	}

	@Test
	public void configurationSurvivesXml() throws Exception {

		VCICAN saved = new VCICAN("HW000002", VCICAN.Baudrate.BAUDRATE_500K, (short) 1, 0x123, 0x321);
		// The loaded adapter's XML must equal the saved one, which has a 500K rate, 1 as the third
		// argument, both IDs and the timeout set before saving.
		saved.setTimeOut(700);
		VCICAN loaded = new VCICAN();
		Xml.load(loaded, Xml.save(saved));
		assertEquals(Xml.save(saved), Xml.save(loaded));
	}
}
