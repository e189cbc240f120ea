/*
 * Contract for encoding device settings into two-part messages and decoding replies back.
 */
package com.fentevik.carservice.settings;

import java.util.List;

public interface SettingsCodec {

    byte[] getBlockLengths();
    List<String> getSettingNames();
    byte[] encodeSettings(int offset);
    void decodeSettings(int offset, byte[] settingsBuffer);
}
