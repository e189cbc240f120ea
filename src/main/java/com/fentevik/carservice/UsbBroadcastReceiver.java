/*
 * Watches USB broadcasts for the service and reacts only when a device is detached. It then
 * compares the detached device's vendor and product ids with the two supported adapter pairs. On a
 * match it posts an adapter-detached ButtonEvent on the event bus. Other devices and other actions
 * are only logged.
 */
package com.fentevik.carservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.device.usblib.UsbId;
import com.fentevik.carservice.event.ButtonEvent;

class UsbBroadcastReceiver extends BroadcastReceiver {

    final CANService service;

    UsbBroadcastReceiver(CANService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        CANService.log.start("usbReceiver::onReceive");

        String action = intent.getAction();
        CANService.log.debug("Received USB broadcast message, action: ", action);

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // Because && binds tighter than ||, the check below matches either vendor/product pair.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Vendor/product ids of the supported adapters
            if (UsbId.VENDOR_FTDI == usbDevice.getVendorId() && UsbId.FTDI_FT232R == usbDevice.getProductId()
                    || UsbId.VENDOR_STM == usbDevice.getVendorId() && UsbId.STM_CDC_ACM == usbDevice.getProductId()) {
                CANService.log.verbose("Adapter device has been detached");
                // The detach is announced on the bus rather than passed to the held service, so
                // any handler registered for this action can react.
                EventBus.getInstance().post(new ButtonEvent("com.fentevik.intent.devmanager.DEVMANAGER_ADAPTER_DETACHED"));
            }
        }

        CANService.log.end();

    }
}
