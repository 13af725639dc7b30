/*
 * Stand-in for the terminal maker's comm-helper library, which can't be had here: a serial link over
 * the device file at a path (a tty or pty in practice). attr is kept, as this stand-in sets no line
 * speed.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.exception.CommException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

class SerialPort extends CommBase {

    private final String path;
    private final String attr;
    private FileInputStream in;
    private FileOutputStream out;
    private volatile boolean cancelled;

    SerialPort(String path, String attr) {
        this.path = path;
        this.attr = attr;
    }

    @Override
    public void connect() throws CommException {
        try {
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
        } catch (IOException e) {
            throw new CommException(CommException.ERR_CONNECT, "cannot open " + path + " (" + attr + "): " + e.getMessage());
        }
        status = EConnectStatus.CONNECTED;
    }

    @Override
    public void disconnect() throws CommException {
        status = EConnectStatus.DISCONNECTED;
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            throw new CommException(CommException.ERR_DISCONNECT, e.getMessage());
        }
    }

    @Override
    public void send(byte[] data) throws CommException {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new CommException(CommException.ERR_SEND, "serial send failed: " + e);
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        cancelled = false;
        long deadline = System.currentTimeMillis() + recvTimeout;
        try {
            int available;
            while ((available = in.available()) == 0 && !cancelled && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            byte[] data = new byte[Math.min(available, len)];
            return Arrays.copyOf(data, Math.max(in.read(data), 0));
        } catch (IOException e) {
            throw new CommException(CommException.ERR_RECV, "serial receive failed: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        }
    }

    @Override
    public void cancelRecv() {
        cancelled = true;
    }

    @Override
    public void reset() {
        try {
            in.skip(in.available());
        } catch (IOException ignored) {
            // nothing pending
        }
    }
}
