/*
 * Holds USB vendor and product id constants; the private constructor throws, so the class is never
 * instantiated.
 */
package com.fentevik.carservice.device.usblib;

public final class UsbId {
    private UsbId() { throw new IllegalAccessError("Non-instantiable class."); }

    static public final int VENDOR_FTDI = 0x0403;
    static public final int FTDI_FT232R = 0x6037;

    static public final int VENDOR_STM = 0x0483;
    static public final int STM_CDC_ACM = 0x5740;

}
