/*
 * Caches one process-wide codec, created on the first getInstance call: the empty codec below
 * software version 300, the firmware codec from 300 up.
 */
package com.fentevik.carservice.settings;

import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.settings.impl.EmptySettingsCodec;
import com.fentevik.carservice.settings.impl.FirmwareSettingsCodec;

public class SettingsCodecFactory {

    private static SettingsCodec instance;

    public static SettingsCodec getInstance() {
        if (instance == null) {
            selectCodec();
        }
        return instance;
    }

    /**
     * The version is read only here, so calling this again swaps the cached codec.
     */
    public static void selectCodec() {
        if (DeviceState.getInstance().getSoftwareVersion() < 300) {
            instance = new EmptySettingsCodec();
        } else {
            instance = new FirmwareSettingsCodec();
        }
    }
}
