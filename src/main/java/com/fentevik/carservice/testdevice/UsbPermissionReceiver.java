/*
 * Records the answer to a USB permission request on the UsbDeviceHandler passed in, holding the
 * handler's shared LOCK. For the matching action it stores whether permission was granted, then
 * marks that a response arrived; any other action only logs.
 */
package com.fentevik.carservice.testdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

class UsbPermissionReceiver
			extends BroadcastReceiver
{
	final UsbDeviceHandler device;

	UsbPermissionReceiver(UsbDeviceHandler device)
	{
		this.device = device;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		synchronized (UsbDeviceHandler.LOCK)
		{
			UsbDeviceHandler.LOG.start("usbReceiver::onReceive");
			String action = intent.getAction();
			if ("com.fentevik.carservice.USB_PERMISSION".equals(action))
			{
				UsbDeviceHandler.LOG.debug("Processing response to USB permission request");
				// A missing extra reads as false, so it counts as a denial.
				boolean canCommunicate = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (canCommunicate)
				{
					UsbDeviceHandler.LOG.info("Permission to USB device has been granted");
					device.permissionGranted = true;
				}
				else
				{
					UsbDeviceHandler.LOG.warn("Permission to USB device has been revoked!");
					device.permissionGranted = false;
				}
				// Set after permissionGranted and under the same lock, so code that locks LOCK and
				// sees a response also sees its result.
				device.permissionResponded = true;
			}
			UsbDeviceHandler.LOG.end();
		}
	}
}
