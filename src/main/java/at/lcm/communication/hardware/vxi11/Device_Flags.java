package at.lcm.communication.hardware.vxi11;

/**
 * VXI-11 typedef long Device_Flags: bit value 8 sends END with the last byte of a write, 128
 * ends a read at termChar.
 */
public class Device_Flags extends XdrLongTypedef {
}
