/*
 * Stand-in for the terminal maker's protocol library, which can't be had here: written from the calls
 * that this library makes.
 */
package pax.comm.protocol.icomm;

import pax.comm.protocol.exception.EcrProtocolException;

/**
 * The link under the protocol. recv takes the number of bytes wanted and returns what came, empty
 * when nothing did.
 */
public interface IProtoComm {

    void reset();

    boolean isConnected();

    void send(byte[] data) throws EcrProtocolException;

    byte[] recv(int len) throws EcrProtocolException;
}
