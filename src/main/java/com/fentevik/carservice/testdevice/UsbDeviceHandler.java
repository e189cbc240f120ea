/*
 * Moves bytes to and from a USB serial adapter through the Transport interface. Callers run
 * initialize(context) to snapshot the attached drivers, then open(), which takes the first device
 * matching the UsbId pairs that it gets permission for, opens that driver's first port and sets
 * HIGH speed. read() and write() then go straight to that port with a one-second timeout. The
 * fields initialized and port together decide isOpen(), which every I/O method checks first.
 * Permission is obtained by registering a receiver and spinning until permissionResponded is set.
 */
package com.fentevik.carservice.testdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.fentevik.carservice.device.Transport;
import com.fentevik.carservice.device.TransportException;
import com.fentevik.carservice.device.usblib.UsbId;
import com.fentevik.carservice.device.usblib.UsbSerialDriver;
import com.fentevik.carservice.device.usblib.UsbSerialPort;
import com.fentevik.carservice.device.usblib.UsbSerialProber;
import com.fentevik.carservice.util.logging.LogConfig;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Transport over a USB serial port. initialize() only lists the drivers, and open() opens the
 * first matching device at HIGH speed. Methods are not synchronized, and in this class LOCK is
 * held only while unregistering the permission receiver.
 */
public class UsbDeviceHandler implements Transport {

    static final Logger LOG = new Logger(UsbDeviceHandler.class);
    /**
     * Static, so every handler instance shares it; package-private, so other classes in this
     * package can synchronize on it too.
     */
    static final Object LOCK = new Object();

    private Context context;
    private UsbManager usbManager;
    /**
     * Snapshot from initialize(); open() walks it in order and stops at the first device it opens.
     */
    private List<UsbSerialDriver> usbSerialDrivers;
    /**
     * Non-null only after port.open succeeded in open(); together with initialized it decides
     * isOpen().
     */
    private UsbSerialPort port;
    /**
     * Starts at 0; close and a failed initialize or open set 1, a successful open with speed set
     * sets 2, and an IOException in setSpeed sets 3.
     */
    private int status;
    private boolean initialized;
    /**
     * Polled in open() until it becomes true. It is volatile so that a write from another
     * thread is visible to that loop.
     */
    volatile boolean permissionResponded;
    /**
     * Set to true by open() when permission already exists; otherwise reset to false before the
     * request and read once the wait ends.
     */
    boolean permissionGranted;
    /**
     * Last requested speed, compared in setSpeed to skip reconfiguring; cleared by initialize and
     * by closing an open port.
     */
    private Transport.Speed speed;
    /**
     * Built once per handler with a reference to it; the same receiver object is registered and
     * unregistered around each permission request in open().
     */
    private final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);

    /**
     * Sets status to 1 even when nothing was open. It also clears port, speed and initialized, so
     * initialize() is needed before the next open.
     */
    @Override
    public boolean close() {
        LOG.start(LogLevel.DEBUG, "close");
        status = 1;
        // The clearing below runs only when isOpen() is true; with initialized set but no port,
        // initialized stays true and only status changes.
        if (isOpen()) {
            try {
                // A failing port.close is only logged, so the fields are still cleared and the
                // method still returns true.
                port.close();
            } catch (Exception e) {
                LOG.error("Could not close the device: ", e);
            }
            port = null;
            speed = null;
            initialized = false;
            LOG.end(LogLevel.DEBUG, "USB device successfully closed - returning true");
            return true;
        } else {
            LOG.end(LogLevel.DEBUG, "USB device wasn't open - returning false");
            return false;
        }
    }

    @Override
    public int getStatus() {
        LOG.start("getStatus");
        LOG.end("returning currentStatus: ", status);
        return status;
    }

    public boolean isOpen() {
        LOG.start("isOpen");
        // An uninitialized handler reports closed even if port is non-null.
        if (!initialized) {
            LOG.end(LogLevel.ERROR, "Tried to check status of a non-initialized USB device - returning false");
            return false;
        }
        LOG.end("result: ", port != null);
        return port != null;
    }

    @Override
    public int read(byte[] dataBuffer) throws TransportException {
        LOG.start("read");
        if (initialized && isOpen()) {
            try {
                // Waits up to 1000 ms; a timeout with nothing read and the two caught failures
                // below all return 0, so a 0 does not tell them apart.
                int readBytes = port.read(dataBuffer, 1000);
                LOG.end("readBytes: ", readBytes);
                return readBytes;
            } catch (NullPointerException e) {
                LOG.end(LogLevel.WARN, "NullPointerException while reading from the device - possibly device was disconnected - returning 0.");
                return 0;
            } catch (IOException e) {
                LOG.end(LogLevel.WARN, "IOException while reading from the device - possibly device was disconnected - returning 0.");
                return 0;
            }
        } else {
            // Only a handler that is not open throws; I/O trouble on an open port is reported as 0
            // instead.
            LOG.end(LogLevel.ERROR, "Tried to read from a non-initialized or not open USB device - throwing exception");
            throw new TransportException("USB Device must be initialized and open before read.");
        }
    }

    @Override
    public int write(byte[] dataBuffer) throws TransportException {
        LOG.start(LogLevel.DEBUG, "write", "dataBuffer.length: ", dataBuffer.length);
        if (initialized && isOpen()) {
            // An empty buffer returns 0 without touching the port.
            if (dataBuffer.length == 0) {
                LOG.end(LogLevel.WARN, "dataBuffer length is zero - returning 0.");
                return 0;
            } else {
                // The hex dump is built only when DEBUG logging is on; bytes 0x01 and 0xAB log as
                // 01 AB followed by a space.
                if (LogConfig.isLoggable(UsbDeviceHandler.class, LogLevel.DEBUG)) {
                    StringBuilder sb = new StringBuilder("Bytes to write into device: ");
                    for (byte aDataBuffer : dataBuffer) {
                        sb.append(String.format("%02X ", aDataBuffer));
                    }
                    LOG.debug(sb);
                }
                int wroteBytes;
                try {
                    // Returns what the port reports written within 1000 ms; the two exceptions
                    // below become 0 rather than propagating.
                    wroteBytes = port.write(dataBuffer, 1000);
                } catch (ArrayIndexOutOfBoundsException e) {
                    LOG.end(LogLevel.WARN, "ArrayIndexOutOfBoundsException while writing to the device - possibly device was disconnected - returning 0.");
                    return 0;
                } catch (IOException e) {
                    LOG.end(LogLevel.WARN, "IOException while writing to the device - possibly device was disconnected - returning 0.");
                    return 0;
                }
                LOG.end(LogLevel.DEBUG, "wroteBytes: ", wroteBytes);
                return wroteBytes;
            }
        } else {
            LOG.end(LogLevel.ERROR, "Tried to write to a non-initialized or not open USB device - throwing exception");
            throw new TransportException("USB Device must be initialized and open before write.");
        }
    }

    @Override
    public boolean initialize(Context context) {
        LOG.start(LogLevel.DEBUG, "initialize");

        // Stored first because open() later uses this context to register the receiver and build
        // the PendingIntent.
        this.context = context;

        // Re-initializing closes any open port first, so a port from an earlier open() does not
        // survive initialize().
        if (initialized) {
            LOG.info("Device already initialized - closing and reinitializing");
            close();
        }

        //(Re)set transport values to initial state
        initialized = false;
        port = null;
        speed = null;

        //Get list of all available drivers
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // open() works from this snapshot, so a newly attached device is seen only after
        // initialize() runs again.
        usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        LOG.debug("usbSerialDrivers got, size: ", usbSerialDrivers.size());

        // With no drivers initialized stays false, so open() refuses until a later initialize
        // succeeds.
        if (usbSerialDrivers == null || usbSerialDrivers.isEmpty()) {
            status = 1;
            LOG.end(LogLevel.ERROR, "Initialization unsuccessful (number of available drivers is zero) - returning false");
            return false;
        } else {
            initialized = true;
            LOG.end(LogLevel.DEBUG, "Initialization successful - returning true");
            return true;
        }
    }

    @Override
    public boolean open() {
        LOG.start(LogLevel.DEBUG, "open");
        if (initialized) {
            if (isOpen()) {
                LOG.info("Device is already open - closing and reopening");
                close();
                // close clears initialized; the drivers initialize listed are still there to reopen
                initialized = true;
            }
            LOG.debug("Iterating through the drivers list...");
            // Drivers are tried in list order; the first whose port opens wins and the break below
            // ends the loop.
            for (int i = 0; i < usbSerialDrivers.size(); i++) {
                UsbSerialDriver usbSerialDriver = usbSerialDrivers.get(i);
                UsbDevice device = usbSerialDriver.getDevice();
                String deviceName = device.getDeviceName();
                UsbSerialPort port;
                UsbDeviceConnection deviceConnection;
                int vid = device.getVendorId(), pid = device.getProductId();
                LOG.debug("Iteration: ", i, ", working with the driver class: ",
                        usbSerialDriver.getClass(), ", device name: ", deviceName,
                        ", vid(x10): ", vid, ", pid(x10): ", pid, ", vid(x16): ", Integer.toHexString(vid), ", pid(x16): ", Integer.toHexString(pid));
                // Only the first port of each driver is tried, and this local shadows the field so
                // a failed candidate never becomes this.port.
                port = usbSerialDriver.getPorts().get(0);
                if (port != null) {
                    // Only devices matching one of these two UsbId vendor and product pairs are
                    // considered; all others are skipped.
                    if ((vid == UsbId.VENDOR_FTDI && pid == UsbId.FTDI_FT232R) || (vid == UsbId.VENDOR_STM && pid == UsbId.STM_CDC_ACM)) {
                        LOG.debug("VID & PID of the device ", deviceName, " are correct, checking permission...");
                        if (!usbManager.hasPermission(device)) {
                            LOG.info("We don't have permission for the device ", deviceName, ", requesting it...");
                            // Registered here and unregistered after the wait, once for every
                            // matching device that lacks permission.
                            context.registerReceiver(usbPermissionReceiver, new IntentFilter("com.fentevik.carservice.USB_PERMISSION"));
                            // Its action matches the filter registered above, so the system's
                            // answer is delivered to usbPermissionReceiver.
                            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.fentevik.carservice.USB_PERMISSION"), 0);
                            // Both flags are reset before the request so an answer left over from
                            // an earlier device cannot end the wait below.
                            permissionResponded = false;
                            permissionGranted = false;
                            usbManager.requestPermission(device, pi);
                            // Spins without sleeping; the thread calling open() makes no progress
                            // until permissionResponded is set from outside this method.
                            while (!permissionResponded) {
                                //TODO think about something better
                            }
                            LOG.info("Permission request has been processed, unregistering usbReceiver...");
                            synchronized (LOCK) {
                                try {
                                    // Done under LOCK, and any exception is only logged, so open()
                                    // continues either way.
                                    context.unregisterReceiver(usbPermissionReceiver);
                                } catch (Exception e) {
                                    LOG.error("Could not unregister usbReceiver: ", e);
                                }
                            }
                        } else {
                            LOG.debug("We already have permission to the device, trying to open it...");
                            permissionGranted = true;
                        }
                        if (permissionGranted) {
                            // A null connection skips to the next driver.
                            deviceConnection = usbManager.openDevice(device);
                            if (deviceConnection != null) {
                                try {
                                    LOG.debug("Device ", deviceName, " opened, trying to open the port");
                                    port.open(deviceConnection);
                                    // Assigned only after port.open succeeds, which is what
                                    // isOpen() tests afterwards.
                                    this.port = port;
                                    break;
                                } catch (Exception e) {
                                    LOG.error("Could not open the port for the device " + deviceName + ": ", e);
                                    try {
                                        // The failed port is closed, ignoring any error, before
                                        // the next driver is tried.
                                        port.close();
                                    } catch (Exception ee) {
                                    }
                                    LOG.warn("Proceeding to the next driver...");
                                }
                            } else {
                                LOG.warn("Could not open device ", deviceName, ", proceeding to the next driver...");
                            }
                        } else {
                            LOG.warn("Could not get permission for the device ", deviceName, ", proceeding to the next driver...");
                        }
                    } else {
                        LOG.warn("VID & PID of the device ", deviceName, " are not correct, proceeding to the next driver...");
                    }
                } else {
                    LOG.warn("Port for the driver is null, proceeding to the next one...");
                }
            }
            // close() also clears initialized, so initialize() must run before another attempt.
            if (!isOpen()) {
                LOG.error("Could not open any USB device, cleaning up");
                close();
                status = 1;
                LOG.end(LogLevel.DEBUG, "returning false");
                return false;
            }
            // If setSpeed fails here, the port has already been closed by setSpeed and status is 3
            // when open() returns false.
            if (setSpeed(Speed.HIGH)) {
                LOG.debug("USB device opened successfully");
                status = 2;
                LOG.end(LogLevel.DEBUG, "returning true");
                return true;
            } else {
                LOG.end(LogLevel.ERROR, "Set speed to HIGH failed - returning false");
                return false;
            }
        } else {
            LOG.end(LogLevel.ERROR, "Tried to open a non-initialized USB device - returning false");
            return false;
        }
    }

    @Override
    public boolean setSpeed(Speed speed) {
        LOG.start(LogLevel.DEBUG, "setSpeed", "speed: ", speed);
        if (initialized && isOpen()) {
            // Speeds are compared by value, so asking again for the stored speed returns true
            // without touching the port.
            if (this.speed != null) {
                if (this.speed.equals(speed)) {
                    LOG.end("Speed has been already set to the specified value - returning true");
                    return true;
                }
            }
            this.speed = speed;
            try {
                // LOW is 115200 baud and HIGH 250000, both with 8 data bits, one stop bit and a
                // parity argument of 0.
                switch (speed) {
                    case LOW:
                        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, 0);
                        LOG.debug("Baud rate was set to: ", 115200);
                        break;
                    case HIGH:
                        port.setParameters(250000, 8, UsbSerialPort.STOPBITS_1, 0);
                        LOG.debug("Baud rate was set to: ", 250000);
                        break;
                }
                // Both hardware buffers are purged after every change, dropping bytes still queued
                // in either direction.
                port.purgeHwBuffers(true, true);
                LOG.end(LogLevel.DEBUG);
                return true;
            } catch (IOException e) {
                // An I/O failure closes the port, clearing port, speed and initialized, then
                // overrides the 1 that close() set with 3.
                close();
                status = 3;
                LOG.end(LogLevel.ERROR, "IOException while trying to set speed for the device: ", e);
                return false;
            }
        } else {
            LOG.end(LogLevel.ERROR, "Tried to set speed of a non-initialized or not open USB device - setting value and returning false");
            this.speed = speed;
            return false;
        }
    }
}
