package com.fentevik.carservice.event;

public class CommandResultEvent extends MessageEvent {
    private byte resultCode;

    public CommandResultEvent(final byte resultCode, final byte payloadId) {
        super("com.fentevik.intent.system.COMMAND_RESULT");
        // The payload id becomes the BYTE value, so getByteValue returns it. toJson emits neither
        // it nor the result code.
        this.setByteValue(payloadId);
        this.resultCode = resultCode;
    }

    /**
     * @return The command result code.
     */
    public byte getResultCode() {
        return this.resultCode;
    }
}
