/*
 * Stand-in for the terminal maker's protocol library, which can't be had here: written from the calls
 * that this library makes. A frame is STX, a two-byte big-endian length, the bytes, ETX, then an LRC
 * (XOR of the length bytes through ETX); the receiver answers ACK or NAK. A lone CAN cancels.
 */
package pax.comm.protocol.api;

import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CommProtocol {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte CAN = 0x18;

    private static final int ERR_CONN = -100;
    private static final int ERR_RECV = -102;
    private static final int ERR_PACKAGE_TOO_LONG = -103;
    private static final int ERR_NO_ENOUGH_DATA = -104;
    private static final int ERR_CHECKSUM = -105;
    private static final int ERR_DATA_FORMAT = -106;
    private static final int ERR_NAKED = -107;
    private static final int ERR_SYNC = -108;
    private static final int ERR_NOT_CONFIRM = -109;
    private static final int ERR_CANCEL = -110;

    private final IProtoComm comm;

    public CommProtocol(IProtoComm comm) {
        this.comm = comm;
    }

    /**
     * Sends data in one frame and waits for the far end's ACK.
     */
    public void send(byte[] data) throws EcrProtocolException {
        checkConnected();
        if (data.length > 0xFFFF) {
            throw new EcrProtocolException(ERR_PACKAGE_TOO_LONG, "package too long: " + data.length);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write(data.length >> 8);
        frame.write(data.length);
        frame.write(data, 0, data.length);
        frame.write(ETX);
        byte[] body = frame.toByteArray();
        frame.write(lrc(body, 1, body.length));
        comm.reset();
        comm.send(frame.toByteArray());
        byte[] reply = comm.recv(1);
        if (reply.length == 1 && reply[0] == NAK) {
            throw new EcrProtocolException(ERR_NAKED, "frame refused (NAK)");
        }
        if (reply.length == 0 || reply[0] != ACK) {
            throw new EcrProtocolException(ERR_NOT_CONFIRM, "frame not confirmed");
        }
    }

    /**
     * Receives one frame, answers it with ACK (or NAK on a bad LRC) and returns its bytes.
     */
    public byte[] recv() throws EcrProtocolException {
        checkConnected();
        byte[] head = comm.recv(1);
        if (head.length == 0) {
            throw new EcrProtocolException(ERR_RECV, "nothing received");
        }
        if (head[0] == CAN) {
            throw new EcrProtocolException(ERR_CANCEL, "cancelled by the far end");
        }
        if (head[0] != STX) {
            throw new EcrProtocolException(ERR_SYNC, "no frame start");
        }
        byte[] length = read(2);
        int len = (length[0] & 0xFF) << 8 | (length[1] & 0xFF);
        byte[] rest = read(len + 2);
        if (rest[len] != ETX) {
            throw new EcrProtocolException(ERR_DATA_FORMAT, "no frame end");
        }
        if ((byte) (lrc(length, 0, 2) ^ lrc(rest, 0, len + 1)) != rest[len + 1]) {
            comm.send(new byte[]{NAK});
            throw new EcrProtocolException(ERR_CHECKSUM, "bad LRC");
        }
        comm.send(new byte[]{ACK});
        return Arrays.copyOf(rest, len);
    }

    /**
     * Tells the far end to cancel; no answer is awaited.
     */
    public void sendCancelPack() throws EcrProtocolException {
        checkConnected();
        comm.send(new byte[]{CAN});
    }

    private void checkConnected() throws EcrProtocolException {
        if (!comm.isConnected()) {
            throw new EcrProtocolException(ERR_CONN, "link down");
        }
    }

    /** Reads count bytes; a frame that ends before them is cut short. */
    private byte[] read(int count) throws EcrProtocolException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] part;
        while (data.size() < count) {
            part = comm.recv(count - data.size());
            if (part.length == 0) {
                throw new EcrProtocolException(ERR_NO_ENOUGH_DATA, "frame cut short");
            }
            data.write(part, 0, part.length);
        }
        return data.toByteArray();
    }

    /** XOR of bytes[from] up to bytes[to - 1]. */
    private static byte lrc(byte[] bytes, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }
}
