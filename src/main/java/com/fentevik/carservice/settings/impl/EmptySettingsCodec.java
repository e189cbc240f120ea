package com.fentevik.carservice.settings.impl;

import com.fentevik.carservice.settings.SettingsCodec;

import java.util.Collections;
import java.util.List;

/**
 * Used for software below 300. It has no blocks and no names, encodes empty messages, and ignores
 * decoded input.
 */
public class EmptySettingsCodec implements SettingsCodec {

    @Override
    public byte[] getBlockLengths() {
        return new byte[0];
    }

    @Override
    public List<String> getSettingNames() {
        return Collections.emptyList();
    }

    @Override
    public byte[] encodeSettings(int offset) {
        return new byte[0];
    }

    @Override
    public void decodeSettings(int offset, byte[] settings) {
    }
}
