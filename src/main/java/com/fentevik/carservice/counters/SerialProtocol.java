/*
 * Converts a serial byte stream to and from framed packets. Each frame starts with SER_START, ends
 * with SER_STOP, carries its payload with special bytes escaped, and closes with a one-byte
 * additive checksum. receive runs each byte through a small state machine; its state, buffer
 * length and receive buffer persist between calls, so a frame split across several reads is still
 * assembled. Each frame whose checksum matches goes to decode, which routes it by its first byte,
 * bus and message ID to QueueManager queues or to the USDT reassembler. encodePacket builds
 * outgoing frames in one reused send buffer.
 */
package com.fentevik.carservice.counters;

import com.fentevik.carservice.device.DeviceState;
import com.fentevik.carservice.queue.QueueManager;
import com.fentevik.carservice.util.CanBus;
import com.fentevik.carservice.util.logging.HexUtils;
import com.fentevik.carservice.util.logging.LogLevel;
import com.fentevik.carservice.util.logging.Logger;

/**
 * Class handles data, received from serial COM port with a given speed.
 */
public class SerialProtocol {
    /**
     * Logger instance.
     */
    private final static Logger logger = new Logger(SerialProtocol.class);

    // Framing bytes of serial protocol.
    private static final byte SER_START = (byte) 0xFE;
    /**
     * The three framing values are the only bytes that get escaped, so SER_START never appears
     * inside a frame and can always resynchronise the receiver.
     */
    private static final byte SER_ESCAPE = (byte) 0xFD;
    private static final byte SER_STOP = (byte) 0xFC;
    /**
     * Largest payload encodePacket accepts, and the most bytes kept per received frame, checksum
     * included; the send buffer fits the worst case where every payload byte and the checksum are
     * escaped: 1 + 2 * 256 + 2 + 1 = 516.
     */
    private static final int SER_BUFLEN = 256;
    // Receive state machine states.
    private static final int SER_STATE_WAIT = 0;
    /**
     * START means frame bytes are being collected; ESCAPE means the previous byte was SER_ESCAPE,
     * so the next one must get bit 7 set back.
     */
    private static final int SER_STATE_START = 1;
    private static final int SER_STATE_ESCAPE = 2;

    /**
     * Length of data currently stored in receive buffer.
     */
    private int bufferLength = 0;
    /**
     * Current receive state.
     */
    private int receiveState = SER_STATE_WAIT;
    /**
     * 256-bytes array, which contains bytes to receive.
     */
    private byte[] receiveBuffer = new byte[SER_BUFLEN];
    /**
     * 516-bytes array, which contains bytes to send.
     */
    private byte[] sendBuffer = new byte[SER_BUFLEN * 2 + 4];
    /**
     * Handler which decodes some of received MS CAN packets.
     */
    private UsdtReassembler usdtReassembler = new UsdtReassembler();

    /**
     * Method decodes received packets and adds these packets to appropriate queue for further
     * processing.
     *
     * @param packet - packet data which must be decoded.
     * @throws Exception in the event that decoding error has occurred.
     */
    private void decode(byte[] packet) throws Exception {
        logger.start("decode", "decodeBuf.length: ", packet != null ? packet.length : "decodeBuf is null");

        // decode is only called from receive, which always passes a freshly copied array, so the
        // null branch just logs.
        if (packet != null) {
            // Bit 7 of the first byte separates CAN frames, parsed by CanFrame, from adapter
            // packets, whose low seven bits give the packet ID.
            if ((packet[0] & 0x80) == 0) {
                // this is a CAN bus packet
                CanFrame packetInfo = new CanFrame(packet);
                switch (packetInfo.getCanBusId()) {
                    case MS:
                        // Message IDs not listed here are dropped without being queued or counted.
                        switch (packetInfo.getMessageId()) {
                            case 0x201:
                            case 0x206:
                            case 0x208:
                            case 0x450:
                                QueueManager.getInstance().addControllersMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x2B0:
                                QueueManager.getInstance().addDiagnosticMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x2C1:
                            case 0x2E1:
                            case 0x501:
                                QueueManager.getInstance().addEhuMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x2C7:
                            case 0x2E7:
                                QueueManager.getInstance().addBluetoothMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x2C8:
                                QueueManager.getInstance().addClimateMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            // 0x4E8 goes to both the board computer and controllers queues but is
                            // counted once.
                            case 0x4E8:
                                QueueManager.getInstance().addBoardComputerMessage(packetInfo);
                                QueueManager.getInstance().addControllersMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x4EE:
                                QueueManager.getInstance().addBoardComputerMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x6C1:
                            case 0x6C7:
                            case 0x6C8:
                                // These IDs are passed to the reassembler instead of being queued
                                // directly.
                                usdtReassembler.decode(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                        }
                        break;
                    case LS:
                        switch (packetInfo.getMessageId()) {
                            case 0x115:
                            case 0x160:
                            case 0x170:
                            case 0x175:
                            case 0x220:
                            case 0x230:
                            case 0x305:
                            case 0x370:
                                QueueManager.getInstance().addControllersMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x130:
                            case 0x145:
                            case 0x375:
                            case 0x500:
                                QueueManager.getInstance().addBoardComputerMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x340:
                            case 0x350:
                            case 0x360:
                                QueueManager.getInstance().addDiagnosticMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                            case 0x445:
                                QueueManager.getInstance().addClimateMessage(packetInfo);
                                DeviceState.getInstance().incrementTxCount();
                                break;
                        }
                        break;
                    // Frames that CanFrame maps to the DEV bus are ignored here.
                    default:
                        break;
                }
            } else {
                // this is CarPC Commands or data packet
                int packetId = packet[0] & 0x7F;
                logger.debug(String.format("CarPC Commands or data packet: %02X", packetId));
                // Listed adapter IDs are queued as DEV-bus frames whose data is the whole packet,
                // header byte included; any other ID is only logged.
                switch (packetId) {
                    case 0x10:
                    case 0x61:
                    case 0x60:
                    case 0x7F:
                    case 0x00:
                        logger.debug("CAN message command reply packet");
                        QueueManager.getInstance().addCanMessage(new CanFrame(CanBus.DEV, packetId, packet));
                        DeviceState.getInstance().incrementTxCount();
                        break;
                    default:
                        logger.warn(String.format("Unrecognized adapter packetId: %02X", packetId), ", packet contents: ", HexUtils.toHexWithSeparator(packet, 1, packet.length - 1, " "));
                }
            }
        }

        logger.end();
    }

    /**
     * Class reset function.
     */
    public void reset() {
        logger.start("reset");

        receiveState = SER_STATE_WAIT;
        // Only the length is zeroed; stale buffer bytes stay but are never read before being
        // overwritten.
        bufferLength = 0;

        usdtReassembler.reset();

        logger.end();
    }

    /**
     * Method wraps data, which has been received through {@link QueueManager}, and returns packet
     * with bytes to send to USB device through UsbManager.
     *
     * @param data - CAN-bus frame data which must be encoded.
     * @return encoded byte array.
     */
    public byte[] encodePacket(byte[] data) {
        logger.start("send", "packet.length: ", data.length);

        // Empty or oversized payloads yield null instead of a frame, so callers must check the
        // result.
        if (data.length == 0) {
            logger.end("packet.length = 0 - returning null");

            return null;
        }

        if (data.length > SER_BUFLEN) {
            logger.end(LogLevel.WARN, "packet.length (" + data.length + ") > ", SER_BUFLEN, " - returning null");

            return null;
        }

        // sendBuffer is reused on every call and only the used prefix is copied out, so the
        // returned array is not touched by later encodes.
        int pos = 0;
        int checksum = 0;
        sendBuffer[pos++] = SER_START;
        for (byte dataByte : data) {
            // The checksum sums signed bytes into an int; the byte cast below keeps only its low 8
            // bits, matching the byte sum in receive. Example: 0xFF and 0x02 give -1 + 2 = 1, sent
            // as 0x01.
            checksum += dataByte;
            // A special byte is sent as SER_ESCAPE followed by the byte with bit 7 cleared, so
            // 0xFE becomes FD 7E; receive restores it by setting bit 7.
            if (isSpecialByte(dataByte)) {
                sendBuffer[pos++] = SER_ESCAPE;
                sendBuffer[pos++] = (byte) (dataByte & 0x7F);
            } else {
                sendBuffer[pos++] = dataByte;
            }
        }

        // The checksum is escaped the same way, since it can equal a framing byte.
        if (isSpecialByte((byte) checksum)) {
            sendBuffer[pos++] = SER_ESCAPE;
            sendBuffer[pos++] = (byte) (checksum & 0x7F);
        } else {
            sendBuffer[pos++] = (byte) checksum;
        }

        sendBuffer[pos++] = SER_STOP;

        byte[] packet = new byte[pos];
        System.arraycopy(sendBuffer, 0, packet, 0, pos);

        if (packet.length > 0) {
            // Each frame built here increments the device's Rx counter.
            DeviceState.getInstance().incrementRxCount();
        }

        logger.end("returning data.length: ", packet.length);

        return packet;
    }

    /**
     * Method gets data, received from USB device through UsbManager.
     *
     * @param data - received bytes from USB device;
     * @param len  - length of received data array.
     * @throws Exception in the event that packet has been sent in incorrect format or decoding
     *                   error has occurred.
     */
    public boolean receive(byte[] data, int len) throws Exception {
        logger.start("receive", "data.length: ", data.length, ", len: ", len);

        // An empty read counts as success; only a negative length reports failure to the caller.
        if (len == 0) {
            logger.end("len = 0 - returning true");

            return true;
        }

        if (len < 0) {
            logger.end("len < 0 - returning false");

            return false;
        }

        byte recvByte;
        for (int i = 0; i < len; i++) {
            recvByte = data[i];
            // A start byte restarts the frame wherever it appears, even in the escape state,
            // discarding any partly collected bytes.
            if (recvByte == SER_START) {
                // reset state
                receiveState = SER_STATE_START;
                bufferLength = 0;
                continue;
            } else if (receiveState == SER_STATE_WAIT) {
                continue;
            } else if (receiveState == SER_STATE_START) {
                // receive state machine
                if (recvByte == SER_ESCAPE) {
                    receiveState = SER_STATE_ESCAPE;
                } else if (recvByte == SER_STOP) {
                    receiveState = SER_STATE_WAIT;
                    // A stop right after a start carries nothing and is ignored; otherwise the
                    // last stored byte is the checksum and the bytes before it are the payload.
                    if (bufferLength > 0) {
                        bufferLength--;
                        // Example: payload 01 02 with checksum 03 arrives as 01 02 03;
                        // bufferLength drops from 3 to 2, and the byte sum 3 matches
                        // receiveBuffer[2].
                        byte checksum = 0;
                        for (int j = 0; j < bufferLength; j++) {
                            checksum += receiveBuffer[j];
                        }

                        // A frame holding only a checksum byte fails this test and is handled like
                        // a bad checksum.
                        if (bufferLength > 0 && checksum == receiveBuffer[bufferLength]) {
                            byte[] decodeBuf = new byte[bufferLength];
                            System.arraycopy(receiveBuffer, 0, decodeBuf, 0, bufferLength);

                            decode(decodeBuf);
                        } else {
                            logger.warn(String.format("Wrong SerialProto receive packet checksum: %02X, but must be: %02X", checksum, receiveBuffer[bufferLength]));

                            // This also resets usdtReassembler and drops back to waiting for a start
                            // byte.
                            reset();
                        }
                    }
                    continue;
                } else {
                    // Bytes past 256 are dropped silently, so an overlong frame is checked against
                    // whichever byte was stored last.
                    if (bufferLength < SER_BUFLEN) {
                        receiveBuffer[bufferLength++] = recvByte;
                    }
                }
            } else if (receiveState == SER_STATE_ESCAPE) {
                // Any byte after SER_ESCAPE gets bit 7 set, then collecting resumes in the start
                // state.
                receiveState = SER_STATE_START;
                if (bufferLength < SER_BUFLEN) {
                    receiveBuffer[bufferLength++] = (byte) (recvByte | 0x80);
                }
            }
        }

        logger.end("returning true");

        return true;
    }

    /**
     * Method checks whether provided {@code byte} is special or not.
     *
     * @param data - byte value which must be checked.
     * @return boolean indicating whether value is special or not.
     */
    private boolean isSpecialByte(byte data) {
        return (data == SER_START) || (data == SER_ESCAPE) || (data == SER_STOP);
    }
}
