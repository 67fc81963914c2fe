package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The arguments of create_link: the client ID, whether to wait for the lock, the lock timeout in
 * ms and the device name such as "inst0".
 */
public class Create_LinkParms implements XdrAble {

	public int clientId;

	public boolean lockDevice;

	public int lock_timeout;

	public String device;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		xdr.xdrEncodeInt(clientId);
		xdr.xdrEncodeBoolean(lockDevice);
		xdr.xdrEncodeInt(lock_timeout);
		xdr.xdrEncodeString(device);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		clientId = xdr.xdrDecodeInt();
		lockDevice = xdr.xdrDecodeBoolean();
		lock_timeout = xdr.xdrDecodeInt();
		device = xdr.xdrDecodeString();
	}
}
