package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of create_link: the error code, the new link ID, the abort channel's port and the
 * largest data the device takes in one write.
 */
public class Create_LinkResp implements XdrAble {

	public Device_ErrorCode error;

	public Device_Link lid;

	public short abortPort;

	public int maxRecvSize;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		error.xdrEncode(xdr);
		lid.xdrEncode(xdr);
		xdr.xdrEncodeShort(abortPort);
		xdr.xdrEncodeInt(maxRecvSize);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		error = new Device_ErrorCode();
		error.xdrDecode(xdr);
		lid = new Device_Link();
		lid.xdrDecode(xdr);
		abortPort = xdr.xdrDecodeShort();
		maxRecvSize = xdr.xdrDecodeInt();
	}
}
