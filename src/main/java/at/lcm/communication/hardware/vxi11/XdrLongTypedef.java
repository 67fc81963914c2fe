package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The XDR form of the VXI-11 typedefs of long: one 32-bit integer.
 */
abstract class XdrLongTypedef implements XdrAble {

	public int value;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		xdr.xdrEncodeInt(value);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		value = xdr.xdrDecodeInt();
	}
}
