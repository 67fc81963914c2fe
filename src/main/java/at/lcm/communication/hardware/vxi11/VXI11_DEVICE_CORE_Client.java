package at.lcm.communication.hardware.vxi11;

import java.io.IOException;
import java.net.InetAddress;

import org.acplt.oncrpc.OncRpcClientStub;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;

/**
 * ONC/RPC client of the VXI-11 core channel, program DEVICE_CORE (0x0607AF), version 1.
 */
public class VXI11_DEVICE_CORE_Client extends OncRpcClientStub {

	public static final int DEVICE_CORE = 0x0607AF;
	public static final int DEVICE_CORE_VERSION = 1;

	public static final int create_link = 10;
	public static final int device_write = 11;
	public static final int device_read = 12;
	public static final int destroy_link = 23;

	/**
	 * Connect to the core channel of the given host. The port is asked of the host's portmapper.
	 * 
	 * @param host
	 *          the host of the device
	 * @param protocol
	 *          the protocol, {@link org.acplt.oncrpc.OncRpcProtocols#ONCRPC_TCP} (6) or UDP (17)
	 * @throws OncRpcException
	 * @throws IOException
	 */
	public VXI11_DEVICE_CORE_Client(final InetAddress host, final int protocol) throws OncRpcException,
		IOException {

		super(host, DEVICE_CORE, DEVICE_CORE_VERSION, 0, protocol);
	}

	public Create_LinkResp create_link_1(final Create_LinkParms arg) throws OncRpcException {

		return call(create_link, arg, new Create_LinkResp());
	}

	public Device_WriteResp device_write_1(final Device_WriteParms arg) throws OncRpcException {

		return call(device_write, arg, new Device_WriteResp());
	}

	public Device_ReadResp device_read_1(final Device_ReadParms arg) throws OncRpcException {

		return call(device_read, arg, new Device_ReadResp());
	}

	public Device_Error destroy_link_1(final Device_Link arg) throws OncRpcException {

		return call(destroy_link, arg, new Device_Error());
	}

	private <T extends XdrAble> T call(final int procedure, final XdrAble arg, final T result)
		throws OncRpcException {

		client.call(procedure, DEVICE_CORE_VERSION, arg, result);
		return result;
	}
}
