/*
 * Runs the whole start of CANService with a one-line dump and checks the state the handshake
 * leaves behind. The notification reads disconnected until the licence step is passed, then
 * connected. DeviceState then holds the serial number and software version.
 */
package com.fentevik.carservice;

import static org.junit.Assert.assertEquals;

import com.droidoncar.core.R;
import com.fentevik.carservice.device.DeviceState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CANServiceTest {

    private ServiceController<CANService> service;

    @After
    public void tearDown() {
        if (service != null) {
            AppHarness.stop(service);
        }
    }

    @Test
    public void handshakeBehindLicenceReachesWorkingAndNotificationSaysConnected() throws Exception {
        AppHarness.writeDump("1000 LS 445 2 00 5A");
        service = AppHarness.startService();
        // Before the licence step the service already shows its notification, still disconnected.
        assertEquals(AppHarness.app().getString(R.string.status_usbdevice_disconnected), AppHarness.notificationText(service.get()));

        AppHarness.startBehindLicence();

        AppHarness.waitFor(() -> AppHarness.app().getString(R.string.status_usbdevice_connected)
                .equals(AppHarness.notificationText(service.get())), 20000);
        // Values the handshake stored in the DeviceState singleton; AppHarness.stop in tearDown
        // shuts the controller down.
        assertEquals("S0000047", DeviceState.getInstance().getSerialNumber());
        assertEquals(300, DeviceState.getInstance().getSoftwareVersion());
    }
}
