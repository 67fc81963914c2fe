/*
 * Holds the device_write arguments and encodes them as link, I/O timeout, lock timeout and flags,
 * then the data as variable-length opaque bytes. Decoding reads the same order back.
 */
package at.lcm.communication.hardware.vxi11;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * The arguments of device_write: link, I/O and lock timeouts in ms, flags and the bytes to write.
 */
public class Device_WriteParms implements XdrAble {

	public Device_Link lid;

	public int io_timeout;

	public int lock_timeout;

	public Device_Flags flags;

	public byte[] data;

	@Override
	public void xdrEncode(final XdrEncodingStream xdr) throws OncRpcException, IOException {

		// lid, flags and data must all be set before encoding. The call order here is the wire
		// layout, and xdrDecode must keep it.
		lid.xdrEncode(xdr);
		xdr.xdrEncodeInt(io_timeout);
		xdr.xdrEncodeInt(lock_timeout);
		flags.xdrEncode(xdr);
		xdr.xdrEncodeDynamicOpaque(data);
	}

	@Override
	public void xdrDecode(final XdrDecodingStream xdr) throws OncRpcException, IOException {

		lid = new Device_Link();
		lid.xdrDecode(xdr);
		io_timeout = xdr.xdrDecodeInt();
		lock_timeout = xdr.xdrDecodeInt();
		flags = new Device_Flags();
		flags.xdrDecode(xdr);
		data = xdr.xdrDecodeDynamicOpaque();
	}
}
