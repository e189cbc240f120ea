/*
 * Matches attached USB devices to serial driver classes by vendor and product id and creates a
 * driver object for each match. The ProbeTable maps id pairs to driver classes. probeDevice looks
 * up one device and builds the driver through the class's constructor that takes a UsbDevice.
 * findAllDrivers applies this to every device the UsbManager lists.
 */
package com.fentevik.carservice.device.usblib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for probing devices
 */
public class UsbSerialProber {
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * The default table registers only the CDC ACM and FTDI driver classes.
     */
    public static ProbeTable getDefaultProbeTable() {
        ProbeTable pt = new ProbeTable();
        pt.addDriver(CdcAcmSerialDriver.class);
        pt.addDriver(FtdiSerialDriver.class);
        return pt;
    }

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(getDefaultProbeTable());
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(usbDevice);
            // Devices with no matching driver are left out, so the returned list may be empty.
            if (driver != null) {
                result.add(driver);
            }
        }
        return result;
    }

    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        Class driverClass = this.probeTable.findDriver(vendorId, productId);
        // Returns null when the table has no class for this id pair. Reflection failures,
        // including exceptions thrown by the driver's constructor, are rethrown wrapped in
        // RuntimeException.
        if (driverClass != null) {
            try {
                Constructor constructor = driverClass.getConstructor(UsbDevice.class);
                Object[] args = new Object[1];
                args[0] = usbDevice;
                return (UsbSerialDriver) constructor.newInstance(args);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
