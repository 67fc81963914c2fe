/*
 * Stand-in for a VXI-11 instrument, a device that these machines do not have. It serves the core
 * channel (DEVICE_CORE) on 127.0.0.1 over TCP, registered with the portmapper, and echoes: what
 * device_write sends it is kept, and device_read hands it back. Where no portmapper runs it starts
 * Remote Tea's jportmap on port 111 (this needs root) for the rest of the process; the embedded
 * variant would stop as soon as the last instrument leaves it.
 */
package instrument;

import at.lcm.communication.hardware.vxi11.Create_LinkParms;
import at.lcm.communication.hardware.vxi11.Create_LinkResp;
import at.lcm.communication.hardware.vxi11.Device_Error;
import at.lcm.communication.hardware.vxi11.Device_ErrorCode;
import at.lcm.communication.hardware.vxi11.Device_Link;
import at.lcm.communication.hardware.vxi11.Device_ReadParms;
import at.lcm.communication.hardware.vxi11.Device_ReadResp;
import at.lcm.communication.hardware.vxi11.Device_WriteParms;
import at.lcm.communication.hardware.vxi11.Device_WriteResp;
import at.lcm.communication.hardware.vxi11.VXI11_DEVICE_CORE_Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;
import org.acplt.oncrpc.apps.jportmap.jportmap;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerStub;
import org.acplt.oncrpc.server.OncRpcServerTransport;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;

public class VXI11Instrument extends OncRpcServerStub implements OncRpcDispatchable {

	/** The most bytes one device_write takes, told to the client by create_link. */
	public static final int MAX_RECV_SIZE = 1024;

	private static final int ERR_IO_TIMEOUT = 15;
	private static final int FLAG_TERMCHAR_SET = 128;
	private static final int REASON_REQCNT = 1;
	private static final int REASON_CHR = 2;
	private static final int REASON_END = 4;

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private int nextLink = 1;

	public VXI11Instrument() throws OncRpcException, IOException {

		if (!OncRpcEmbeddedPortmap.isPortmapRunning()) {
			jportmap portmap = new jportmap();
			Thread thread = new Thread(() -> portmap.run(portmap.transports), "portmap");
			thread.setDaemon(true);
			thread.start();
		}
		info = new OncRpcServerTransportRegistrationInfo[] { new OncRpcServerTransportRegistrationInfo(
			VXI11_DEVICE_CORE_Client.DEVICE_CORE, VXI11_DEVICE_CORE_Client.DEVICE_CORE_VERSION) };
		transports = new OncRpcServerTransport[] {
			new OncRpcTcpServerTransport(this, InetAddress.getLoopbackAddress(), 0, info, 32768) };
	}

	/**
	 * Register with the portmapper and serve calls in a background thread until
	 * {@link #stopRpcProcessing()}.
	 */
	public void start() throws OncRpcException {

		register(transports);
		Thread thread = new Thread(() -> run(transports), "VXI11Instrument");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stop serving, drop the open links and leave the portmapper before returning. */
	@Override
	public void stopRpcProcessing() {

		super.stopRpcProcessing();
		try {
			unregister(transports);
		}
		catch (OncRpcException e) {
			// the portmapper has gone already
		}
		close(transports);
	}

	@Override
	public synchronized void dispatchOncRpcCall(final OncRpcCallInformation call, final int program,
		final int version, final int procedure) throws OncRpcException, IOException {

		switch (procedure) {
			case VXI11_DEVICE_CORE_Client.create_link: {
				call.retrieveCall(new Create_LinkParms());
				Create_LinkResp resp = new Create_LinkResp();
				resp.error = new Device_ErrorCode();
				resp.lid = new Device_Link();
				resp.lid.value = nextLink++;
				resp.maxRecvSize = MAX_RECV_SIZE;
				call.reply(resp);
				break;
			}
			case VXI11_DEVICE_CORE_Client.device_write: {
				Device_WriteParms parms = new Device_WriteParms();
				call.retrieveCall(parms);
				output.write(parms.data, 0, parms.data.length);
				Device_WriteResp resp = new Device_WriteResp();
				resp.error = new Device_ErrorCode();
				resp.size = parms.data.length;
				call.reply(resp);
				break;
			}
			case VXI11_DEVICE_CORE_Client.device_read: {
				Device_ReadParms parms = new Device_ReadParms();
				call.retrieveCall(parms);
				call.reply(read(parms));
				break;
			}
			case VXI11_DEVICE_CORE_Client.destroy_link: {
				call.retrieveCall(new Device_Link());
				Device_Error resp = new Device_Error();
				resp.error = new Device_ErrorCode();
				call.reply(resp);
				break;
			}
			default:
				call.failProcedureUnavailable();
		}
	}

	private Device_ReadResp read(final Device_ReadParms parms) {

		byte[] kept = output.toByteArray();
		Device_ReadResp resp = new Device_ReadResp();
		resp.error = new Device_ErrorCode();
		if (kept.length == 0) {
			resp.error.value = ERR_IO_TIMEOUT;
			resp.data = new byte[0];
			return resp;
		}
		int count = Math.min(kept.length, parms.requestSize);
		if ((parms.flags.value & FLAG_TERMCHAR_SET) != 0) {
			for (int i = 0; i < count; i++) {
				if (kept[i] == parms.termChar) {
					count = i + 1;
					resp.reason |= REASON_CHR;
					break;
				}
			}
		}
		if (count == kept.length) {
			resp.reason |= REASON_END;
		}
		else if (count == parms.requestSize) {
			resp.reason |= REASON_REQCNT;
		}
		resp.data = Arrays.copyOf(kept, count);
		output.reset();
		output.write(kept, count, kept.length - count);
		return resp;
	}

	/**
	 * Serve until the process is stopped, so that the library can be tried by hand against
	 * 127.0.0.1.
	 */
	public static void main(final String[] args) throws Exception {

		new VXI11Instrument().start();
		System.out.println("VXI-11 instrument serving on 127.0.0.1; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
