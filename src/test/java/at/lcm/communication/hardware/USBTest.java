/*
 * Tests the USB interface against one attached device whose writes come back in its own receive
 * buffer, so each test reads back what it wrote. It covers transfer with truncation to 8 bits,
 * rejected counts and settings, a timeout, and the XML form, including the deprecated numeric
 * constructor.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** One FTDI adapter with a loopback plug, as the jd2xx stand-in gives when jd2xx.devices is unset. */
public class USBTest {

	@Test
	public void readsBackWhatItWrites() throws Exception {

		// Exactly one device must be present. The constructor's last argument 0 opens, while 1
		// fails to open, as refusesWhatTheCodeChecks shows.
		assertEquals(1, USB.getConnectedDevices());
		HwInterface usb = new USB(9600, USB.Databits.BITS_8, USB.Parity.NONE, USB.Stopbits.STOP_BITS_1, 0);
		usb.fopen();
		usb.fwrite(new int[] { 1, 300, 3 });
		assertEquals(3, usb.getRxAvailable());
		assertTrue(usb.isRxAvailable());
		// 300 comes back as its low 8 bits: 300 - 256 = 44.
		assertArrayEquals(new int[] { 1, 44, 3 }, usb.fread(3));
		usb.fwrite(200);
		assertEquals(200, usb.fread());

		int[] many = new int[40000];
		Arrays.setAll(many, i -> i & 0xFF);
		// All 40000 bytes are written in one call before any read, so the loopback must hold them
		// all.
		usb.fwrite(many);
		assertArrayEquals(many, usb.fread(many.length));
		usb.fclose();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void refusesWhatTheCodeChecks() throws Exception {

		USB usb = new USB(9600, USB.Databits.BITS_8, USB.Parity.NONE, USB.Stopbits.STOP_BITS_1, 0);
		usb.fopen();
		try {
			assertThrows(IllegalArgumentException.class, () -> usb.fread(0));
			usb.setTimeOut(100);
			// Nothing is waiting, so asking for two bytes fails after 100 ms with the message
			// TimeOut, spelled unlike Serial's Timeout.
			assertEquals("TimeOut", assertThrows(IOException.class, () -> usb.fread(2)).getMessage());
		}
		finally {
			usb.fclose();
		}

		// Parity code 9 and stop-bit code 4 are refused when the object is built, not when it is
		// opened.
		assertThrows(IllegalArgumentException.class, () -> new USB(9600, 8, 9, 1, 0));
		assertThrows(IllegalArgumentException.class, () -> new USB(9600, 8, USB.PARITY_NONE, 4, 0));
		assertThrows(IOException.class, new USB(9600, 8, USB.PARITY_NONE, 1, 1)::fopen);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void configurationSurvivesXmlAndLegacyCodes() throws Exception {

		// The equal XML shows that stop-bit code 3 is the same as STOP_BITS_1_5 and that 7 is
		// BITS_7.
		USB byCodes = new USB(19200, 7, USB.PARITY_MARK, 3, 2);
		USB byEnums = new USB(19200, USB.Databits.BITS_7, USB.Parity.MARK, USB.Stopbits.STOP_BITS_1_5, 2);
		assertEquals(Xml.save(byEnums), Xml.save(byCodes));

		USB loaded = new USB();
		Xml.load(loaded, Xml.save(byCodes));
		assertEquals(Xml.save(byCodes), Xml.save(loaded));
		assertEquals(byCodes.toString(), loaded.toString());
	}
}
