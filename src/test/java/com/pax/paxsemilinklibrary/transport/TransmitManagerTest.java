/*
 * Tests TransmitManager.receive directly, with a real CommProtocol reading from a scripted
 * IProtoComm and an IComm proxy that answers every call with null, so the timeouts set on it go
 * nowhere. The three cases are a missing output buffer, a link that reports itself down, and a
 * link that keeps giving protocol errors until the deadline.
 */
package com.pax.paxsemilinklibrary.transport;

import com.pax.gl.commhelper.IComm;
import com.pax.paxsemilinklibrary.api.ResponseCode;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.icomm.IProtoComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TransmitManagerTest {

    /** TransmitManager only sets timeouts on the comm; the protocol's link does the work. */
    private final IComm comm = (IComm) Proxy.newProxyInstance(IComm.class.getClassLoader(),
            new Class<?>[]{IComm.class}, (proxy, method, args) -> null);

    /** A link whose first answer is one byte and every later answer another. */
    private static IProtoComm link(final boolean connected, final byte first, final byte later,
                                   final AtomicInteger reads) {
        return new IProtoComm() {
            @Override
            public void reset() {
            }

            @Override
            public boolean isConnected() {
                return connected;
            }

            @Override
            public void send(byte[] data) {
            }

            @Override
            public byte[] recv(int len) {
                // getAndIncrement yields 0 only on the first call, so first=0x18 and later=0x00
                // give 0x18, 0x00, 0x00 and so on; each recv returns one byte, whatever len asks
                // for.
                return new byte[]{reads.getAndIncrement() == 0 ? first : later};
            }
        };
    }

    @Test
    public void receiveNeedsABuffer() {
        CommProtocol protocol = new CommProtocol(link(true, (byte) 0x18, (byte) 0x18, new AtomicInteger()));
        assertEquals(ResponseCode.SM_COMM_RET_INVALID_PARAM, TransmitManager.receive(comm, protocol, 1000, null));
    }

    @Test
    public void receiveStopsAtOnceWhenTheLinkIsDown() {
        CommProtocol protocol = new CommProtocol(link(false, (byte) 0x18, (byte) 0x18, new AtomicInteger()));
        long start = System.currentTimeMillis();
        // A disconnected link must end receive at once with ERR_PROTO_CONN, not after the 60000
        // timeout; the 5000 ms bound checks that.
        assertEquals(ResponseCode.ERR_PROTO_CONN,
                TransmitManager.receive(comm, protocol, 60000, new ByteArrayOutputStream()));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void receiveRetriesOtherErrorsUntilTheDeadlineAndReturnsTheLast() {
        AtomicInteger reads = new AtomicInteger();
        // a cancel byte first, then bytes that start no frame
        CommProtocol protocol = new CommProtocol(link(true, (byte) 0x18, (byte) 0x00, reads));
        long start = System.currentTimeMillis();
        // These are not connection errors, so receive keeps retrying until the 300 timeout passes
        // and returns the last error, the sync one; more than two reads shows that it retried.
        assertEquals(ResponseCode.ERR_PROTO_SYNC,
                TransmitManager.receive(comm, protocol, 300, new ByteArrayOutputStream()));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(reads.get() > 2);
    }
}
