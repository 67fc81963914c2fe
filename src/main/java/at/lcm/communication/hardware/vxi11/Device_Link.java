package at.lcm.communication.hardware.vxi11;

/**
 * VXI-11 typedef long Device_Link: the link ID that create_link hands out.
 */
public class Device_Link extends XdrLongTypedef {
}
