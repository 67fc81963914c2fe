package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of device_read: the error code, the reasons the read ended (REQCNT 1, CHR 2, END 4)
 * and the bytes read.
 */
public class Device_ReadResp implements XdrAble {

	public Device_ErrorCode error;

	public int reason;

	public byte[] data;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		error.xdrEncode(xdr);
		xdr.xdrEncodeInt(reason);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		error = new Device_ErrorCode();
		error.xdrDecode(xdr);
		reason = xdr.xdrDecodeInt();
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
