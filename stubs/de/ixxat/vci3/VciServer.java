/*
 * Stand-in for IXXAT's VCI 3 Java API, which needs IXXAT's driver and USB-to-CAN adapters that
 * these machines do not have. Only what the library calls is here, and the interfaces of the API
 * are plain classes.
 *
 * The adapters are those whose hardware IDs the system property vci.devices lists, separated by
 * commas, each with one CAN socket; all of them hang on one virtual CAN bus (see ICanChannel).
 */
package de.ixxat.vci3;

public class VciServer {

	public IVciDeviceManager GetDeviceManager() {

		return new IVciDeviceManager();
	}

	public void Dispose() {

		// nothing held
	}
}
