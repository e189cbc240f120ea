/*
 * Encodes five device settings into two outgoing messages and rebuilds them from two incoming
 * ones, with offset 0 meaning the first message and any other offset the second. The first message
 * carries the values as bytes, with delays in milliseconds as 16-bit little-endian fields; the
 * second carries a CRC32 of those eight bytes. Values wait in instance fields between the calls,
 * so both halves of an exchange must reach the same instance in order. Only a decoded checksum
 * that matches the stored fields writes them back to DeviceState, in seconds.
 */
package com.fentevik.carservice.settings.impl;

import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.settings.SettingsCodec;
import com.fentevik.carservice.counters.CommandSender;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class FirmwareSettingsCodec implements SettingsCodec {
    private static final Logger LOG = new Logger(FirmwareSettingsCodec.class);

    /**
     * Listed in the order the values occupy in the first message's payload.
     */
    private static final List<String> SETTING_NAMES =
            Arrays.asList("adapter_sleep_delay", "power_on_event", "power_on_delay", "power_off_event", "power_off_delay");

    /**
     * Delays are milliseconds, and only their low 16 bits are sent or read, so a delay survives
     * the round trip only up to 65535 ms.
     */
    private int adapterSleepDelay, powerOnDelay, powerOffDelay;
    private byte powerOnEvent, powerOffEvent;

    @Override
    public byte[] getBlockLengths() {
        // Eight value bytes in the first message, four checksum bytes in the second.
        return new byte[]{8, 4};
    }

    @Override
    public List<String> getSettingNames() {
        return SETTING_NAMES;
    }

    @Override
    public byte[] encodeSettings(int offset) {
        LOG.start("encodeSettings", "offset: ", offset);
        byte[] result;
        if (offset == 0) {
            LOG.debug("Encoding first settings message");
            result = encodeFirstMessage();
        } else {
            LOG.debug("Encoding second settings message");
            result = encodeSecondMessage();
        }
        LOG.end("Result.length ", result.length);
        return result;
    }

    private byte[] encodeFirstMessage() {
        LOG.start("encodeFirstMessage");
        DeviceState deviceState = DeviceState.getInstance();
        // Example: a 30-second sleep delay becomes 30000 = 0x7530, sent as 0x30 then 0x75.
        adapterSleepDelay = deviceState.getAdapterSleepDelay() * 1000;
        powerOnEvent = deviceState.getPowerOnEvent();
        powerOnDelay = deviceState.getPowerOnDelay() * 1000;
        powerOffEvent = deviceState.getPowerOffEvent();
        powerOffDelay = deviceState.getPowerOffDelay() * 1000;

        // Six header bytes, with byte 3 equal to the first block length of 8, then the payload at
        // indexes 6 to 13.
        byte[] data = new byte[]{
                0,
                0,
                0,
                8,
                0,
                0,
                (byte) (adapterSleepDelay & 0xff),
                (byte) (adapterSleepDelay >> 8 & 0xff),
                powerOnEvent,
                (byte) (powerOnDelay & 0xff),
                (byte) (powerOnDelay >> 8 & 0xff),
                powerOffEvent,
                (byte) (powerOffDelay & 0xff),
                (byte) (powerOffDelay >> 8 & 0xff)
        };
        LOG.end();
        return data;
    }

    private byte[] encodeSecondMessage() {
        LOG.start("encodeSecondMessage");
        // Uses the fields that encodeFirstMessage last set, so offset 0 must be encoded first.
        long checkSum = getCheckSum();
        // Header byte 3 is 4 and byte 4 is 8, the two block lengths; the CRC follows low byte
        // first at indexes 6 to 9.
        byte[] data = new byte[10];
        data[9] = (byte) (checkSum >> 24 & 0xff);
        data[8] = (byte) (checkSum >> 16 & 0xff);
        data[7] = (byte) (checkSum >> 8 & 0xff);
        data[6] = (byte) (checkSum & 0xff);
        data[5] = 0;
        data[4] = 8;
        data[3] = 4;
        data[2] = 0;
        data[1] = 0;
        data[0] = 0;
        LOG.end();
        return data;
    }

    @Override
    public void decodeSettings(int offset, byte[] settings) {
        LOG.start("decodeSettings", "offset: ", offset, ", settings.length: ", settings.length);
        if (offset == 0) {
            LOG.debug("Decoding first settings message");
            decodeFirstMessage(settings);
        } else {
            LOG.debug("Decoding second settings message");
            decodeSecondMessage(settings);
        }
        LOG.end();
    }

    private void decodeFirstMessage(byte[] settings) {
        LOG.start("decodeFirstMessage", "settings.length: ", settings.length);
        // Index 11 is the last one read; shorter input records an error and leaves the fields
        // unchanged.
        if (settings.length < 12) {
            LOG.end(LogLevel.WARN, "settings.length (", settings.length, ") < 12 - setting requestError");
            CommandSender.recordError(settings[1], (byte) 1);
            return;
        }
        LOG.debug("settings array: ", HexUtils.toSpacedHex(settings));
        // Values start at index 4 here, two earlier than in the encoded message; bytes 0x30 0x75
        // at indexes 4 and 5 give 30000.
        adapterSleepDelay = (settings[5] & 0xff) << 8 |
                settings[4] & 0xff;
        powerOnEvent = (byte) (settings[6] & 0xff);
        powerOnDelay = (settings[8] & 0xff) << 8 |
                settings[7] & 0xff;
        powerOffEvent = (byte) (settings[9] & 0xff);
        powerOffDelay = (settings[11] & 0xff) << 8 |
                settings[10] & 0xff;
        LOG.end(LogLevel.DEBUG, "adapterSleepDelay: ", adapterSleepDelay,
                ", powerOnEvent: ", powerOnEvent, ", powerOnDelay: ", powerOnDelay,
                ", powerOffEvent: ", powerOffEvent, ", powerOffDelay: ", powerOffDelay);
    }

    private void decodeSecondMessage(byte[] settings) {
        LOG.start("decodeSecondMessage", "settings.length: ", settings.length);
        if (settings.length < 8) {
            LOG.end(LogLevel.WARN, "settings.length (", settings.length, ") < 8 - setting requestError");
            CommandSender.recordError(settings[1], (byte) 1);
            return;
        }
        LOG.debug("settings array: ", HexUtils.toSpacedHex(settings));
        // Each byte is masked to 0..255 before shifting, giving an unsigned 32-bit value
        // comparable with CRC32.getValue().
        long checkSum = ((long) (settings[7] & 0xff) << 24 |
                (long) (settings[6] & 0xff) << 16 |
                (long) (settings[5] & 0xff) << 8 |
                (long) settings[4] & 0xff);
        // Checked against whatever the last accepted first message stored, so a mismatch or a
        // missing first message records an error instead of saving.
        long realCheckSum = getCheckSum();
        if (realCheckSum != checkSum) {
            LOG.end(LogLevel.WARN, "realCheckSum (", realCheckSum, ") != checkSum (",
                    checkSum, ") - setting requestError");
            CommandSender.recordError(settings[1], (byte) 1);
            return;
        }
        LOG.debug("Setting values to DeviceData");
        DeviceState deviceState = DeviceState.getInstance();
        // Integer division back to seconds drops any remainder, so 1500 ms becomes 1.
        deviceState.setAdapterSleepDelay(adapterSleepDelay / 1000);
        deviceState.setPowerOnEvent(powerOnEvent);
        deviceState.setPowerOnDelay(powerOnDelay / 1000);
        deviceState.setPowerOffEvent(powerOffEvent);
        deviceState.setPowerOffDelay(powerOffDelay / 1000);
        LOG.end();
    }


    /**
     * Serializes the fields exactly as the first message payload does, so encoding and decoding
     * checksum identical bytes.
     */
    private long getCheckSum() {
        LOG.start("getCheckSum");
        CRC32 crc = new CRC32();
        byte[] data = new byte[]{
                (byte) (adapterSleepDelay & 0xff),
                (byte) (adapterSleepDelay >> 8 & 0xff),
                powerOnEvent,
                (byte) (powerOnDelay & 0xff),
                (byte) (powerOnDelay >> 8 & 0xff),
                powerOffEvent,
                (byte) (powerOffDelay & 0xff),
                (byte) (powerOffDelay >> 8 & 0xff)
        };
        crc.update(data);
        long result = crc.getValue();
        LOG.end("returning: ", result);
        return result;
    }

}
