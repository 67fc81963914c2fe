/*
 * Holds the reply to device_write: an error code decoded through Device_ErrorCode, then the number
 * of bytes the device accepted, both XDR integers in that order.
 */
package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of device_write: the error code and the number of bytes written.
 */
public class Device_WriteResp implements XdrAble {

	public Device_ErrorCode error;

	public int size;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		error.xdrEncode(xdr);
		xdr.xdrEncodeInt(size);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		// A new code object is made on each decode, so one instance can take a later reply without
		// sharing the old code.
		error = new Device_ErrorCode();
		error.xdrDecode(xdr);
		size = xdr.xdrDecodeInt();
	}
}
