package com.fentevik.carservice.event;

public class CommandResultEvent extends MessageEvent {
    private byte requestId;

    public CommandResultEvent(final byte requestId, final byte result) {
        super("com.fentevik.intent.system.COMMAND_RESULT");
        // The result becomes the BYTE value, so getByteValue returns it. toJson emits neither
        // it nor the request id.
        this.setByteValue(result);
        this.requestId = requestId;
    }

    /**
     * @return The request id of the command this result answers.
     */
    public byte getRequestId() {
        return this.requestId;
    }
}
