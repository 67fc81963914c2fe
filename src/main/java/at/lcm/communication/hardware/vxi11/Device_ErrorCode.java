package at.lcm.communication.hardware.vxi11;

/**
 * VXI-11 typedef long Device_ErrorCode: 0 is no error, 15 an I/O timeout.
 */
public class Device_ErrorCode extends XdrLongTypedef {
}
