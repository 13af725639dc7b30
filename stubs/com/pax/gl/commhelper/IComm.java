/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: written from the
 * calls that this library makes, it does the real work over Android's USB host API or a device file.
 */
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * One link to a device. recv takes the number of bytes wanted and waits up to the receive timeout.
 */
public interface IComm {

    enum EConnectStatus {
        DISCONNECTED,
        CONNECTED
    }

    void setConnectTimeout(int timeout);

    void setSendTimeout(int timeout);

    void setRecvTimeout(int timeout);

    EConnectStatus getConnectStatus();

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    byte[] recv(int len) throws CommException;

    void cancelRecv();

    void reset();
}
