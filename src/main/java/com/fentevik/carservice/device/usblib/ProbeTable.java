package com.fentevik.carservice.device.usblib;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps vendor/product id pairs to driver classes. Each driver class declares its ids in a public
 * static getSupportedDevices() returning a Map from vendor id to an array of product ids.
 */
public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    /**
     * Registers every id pair the class declares; a later driver replaces an earlier one for the
     * same pair. A class without a usable getSupportedDevices() is a programming error.
     */
    public void addDriver(Class<? extends UsbSerialDriver> driverClass) {
        Map<Integer, int[]> devices;
        try {
            Method method = driverClass.getMethod("getSupportedDevices");
            @SuppressWarnings("unchecked")
            Map<Integer, int[]> result = (Map<Integer, int[]>) method.invoke(null);
            devices = result;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UsbSerialRuntimeException("No getSupportedDevices() in " + driverClass, e);
        }
        for (Map.Entry<Integer, int[]> entry : devices.entrySet()) {
            for (int productId : entry.getValue()) {
                drivers.put(key(entry.getKey(), productId), driverClass);
            }
        }
    }

    /** Returns null when no driver declares the pair. */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(key(vendorId, productId));
    }

    private static int key(int vendorId, int productId) {
        return (vendorId & 0xFFFF) << 16 | (productId & 0xFFFF);
    }
}
