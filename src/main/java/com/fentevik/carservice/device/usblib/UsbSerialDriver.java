/*
 * Declares what a serial driver exposes: its USB device and that device's ports.
 */
package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    public List<UsbSerialPort> getPorts();
    public UsbDevice getDevice();
}
