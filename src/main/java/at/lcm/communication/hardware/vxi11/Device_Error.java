/*
 * Holds the single error code that destroy_link returns, encoded and decoded as one XDR integer
 * through Device_ErrorCode.
 */
package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The result of destroy_link: its error code.
 */
public class Device_Error implements XdrAble {

	public Device_ErrorCode error;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		error.xdrEncode(xdr);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		// Decoding builds a new code object first, so a freshly made instance can be decoded.
		// Encoding instead needs error to be set beforehand.
		error = new Device_ErrorCode();
		error.xdrDecode(xdr);
	}
}
