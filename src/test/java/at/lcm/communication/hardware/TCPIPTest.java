/*
 * Tests the TCP/IP interface against a loopback ServerSocket on a free port, created before each
 * test and closed after it. Each test opens a client, accepts the peer socket and exchanges bytes
 * through it, checking writing, reading, timeouts, reopening and the XML form.
 */
package at.lcm.communication.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPIPTest {

	private ServerSocket server;

	@Before
	public void startPeer() throws IOException {

		// Port 0 asks the system for any free port, and newClient reads that port back. A backlog
		// of 1 is enough because each test has at most one pending connection.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	@After
	public void stopPeer() throws IOException {

		server.close();
	}

	private TCPIP newClient() {

		return new TCPIP("127.0.0.1", server.getLocalPort());
	}

	@Test
	public void exchangesBytesWithPeerAndOpensAgain() throws Exception {

		// The client is held as HwInterface so the base-class methods are used. It is cast back
		// later for the TCPIP-only fopen(int) and isConnected.
		HwInterface tcp = newClient();
		tcp.fopen();
		// fopen connects before accept is called, so the listen backlog holds the pending
		// connection until then.
		try (Socket peer = server.accept()) {
			tcp.fwrite(new int[] { 1, 2, 0x1FF });
			tcp.fwrite(7);
			byte[] sent = new byte[4];
			new DataInputStream(peer.getInputStream()).readFully(sent);
			assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF, 7 }, sent);

			peer.getOutputStream().write(new byte[] { 10, (byte) 200, 30 });
			// Polls for up to 2 seconds so that the count of 3 does not depend on how fast
			// loopback delivers the bytes.
			for (int i = 0; i < 100 && tcp.getRxAvailable() < 3; i++) {
				Thread.sleep(20);
			}
			assertEquals(3, tcp.getRxAvailable());
			assertTrue(tcp.isRxAvailable());
			assertArrayEquals(new int[] { 10, 200 }, tcp.fread(2));
			assertEquals(30, tcp.fread());
		}
		tcp.fclose();

		// open again, now with a given connect timeout
		TCPIP reopened = (TCPIP) tcp;
		reopened.fopen(1000);
		// The peer is accepted and closed at once, and the test still expects isConnected to be
		// true afterwards.
		server.accept().close();
		assertTrue(reopened.isConnected());
		assertEquals("Already connected", assertThrows(IOException.class, () -> reopened.fopen(1000)).getMessage());
		reopened.fclose();
	}

	@Test(timeout = 10000)
	public void refusesSecondOpenAndTimesOutOnQuietPeer() throws Exception {

		TCPIP tcp = newClient();
		tcp.fopen();
		try (Socket peer = server.accept()) {
			assertEquals("Already connected", assertThrows(IOException.class, tcp::fopen).getMessage());
			tcp.setTimeOut(200);
			// Any IOException is accepted here, while the later read asserts the narrower
			// SocketTimeoutException.
			assertThrows(IOException.class, () -> tcp.fread(1));
		}
		finally {
			tcp.fclose();
		}

		// set while closed, kept for the next open
		tcp.setTimeOut(150);
		assertEquals(150, tcp.getTimeOut());
		tcp.fopen();
		try (Socket peer = server.accept()) {
			// The 150 ms timeout, set while closed, governs this connection, and it shows up as a
			// SocketTimeoutException.
			assertThrows(SocketTimeoutException.class, () -> tcp.fread(1));
		}
		finally {
			tcp.fclose();
		}
	}

	@Test
	public void readsWholeRepliesUpToPeerClose() throws Exception {

		TCPIP tcp = newClient();
		tcp.fopen();
		tcp.setTimeOut(2000);
		try (Socket peer = server.accept()) {
			OutputStream out = peer.getOutputStream();
			// fread(7) runs on another thread and must wait across the 150 ms gap to gather all
			// seven bytes from two writes, rather than return after the first three.
			FutureTask<int[]> reply = new FutureTask<>(() -> tcp.fread(7));
			new Thread(reply).start();
			out.write(new byte[] { 1, 2, 3 });
			Thread.sleep(150);
			out.write(new byte[] { 4, 5, 6, 7 });
			assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, reply.get());
			// These three bytes are written before the peer closes at the end of the try block.
			// fread(0) still returns them, and a later fread(1) fails with Timeout.
			out.write(new byte[] { 5, 6, 7 });
		}
		assertArrayEquals(new int[] { 5, 6, 7 }, tcp.fread(0));
		assertEquals("Timeout", assertThrows(IOException.class, () -> tcp.fread(1)).getMessage());
		tcp.fclose();
	}

	@Test
	public void configurationSurvivesXml() throws Exception {

		TCPIP loaded = new TCPIP();
		// Only host and port are checked after the round trip, and fopen is never called.
		Xml.load(loaded, Xml.save(new TCPIP("instrument.example", 4711)));
		assertEquals("instrument.example", loaded.getRemoteHost());
		assertEquals(4711, loaded.getRemotePort());
	}
}
