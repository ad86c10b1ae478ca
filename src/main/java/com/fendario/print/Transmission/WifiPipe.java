/*
 * Wraps a TCP socket as a Pipe. Both constructors end in a setWifiSocket overload that stores the
 * socket and its streams; send, read and available then use those streams and report errors as
 * false or -1, and close nulls everything so later calls fail the same way.
 */
package com.fendario.print.Transmission;

import com.fendario.print.Utils.WifiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class WifiPipe extends Pipe{

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Accepts only a socket that is already connected; otherwise throws SocketException.
     */
    public WifiPipe(Socket socket) throws IOException{
        setWifiSocket(socket);
    }

    /**
     * Connects the socket obtained from WifiUtils to ip and port with no connect timeout given, so
     * this blocks until the connection succeeds or fails.
     */
    public WifiPipe(String ip, int port) throws IOException {
        setWifiSocket(WifiUtils.getConnectWifiSocket(), ip, port);
    }

    private void setWifiSocket(Socket socket, String ip, int port) throws IOException {
        // A failed connect propagates its IOException before any field is set.
        socket.connect(new InetSocketAddress(ip, port));
        this.socket = socket;
        inputStream = this.socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    private void setWifiSocket(Socket socket) throws IOException{
        if (!socket.isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        this.socket = socket;
        inputStream = this.socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * One try covers all three closes, so an exception from a stream close skips closing the
     * socket.
     */
    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false after close() or when the write throws IOException.
     */
    @Override
    public boolean send(byte[] data, int start, int length) {
        if (outputStream != null) {
            try {
                outputStream.write(data, start, length);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns -1 at end of stream, after close() or on an IOException, including a timeout.
     */
    @Override
    public int read(byte[] data, int start, int length) {
        if (inputStream != null) {
            try {
                return inputStream.read(data, start, length);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Socket.isConnected stays true after the peer disconnects, so this only turns false once
     * close() has nulled the socket.
     */
    @Override
    public boolean isConnected() {
        if (socket != null) {
            return socket.isConnected();
        } else {
            return false;
        }
    }

    /**
     * timeout is updated only if setSoTimeout succeeds, and this returns false after close(). A
     * read that then times out throws SocketTimeoutException, which read() turns into -1.
     */
    @Override
    public boolean setTimeOut(int time) {
        if (socket == null) {
            return false;
        }
        try {
            socket.setSoTimeout(time);
            timeout = time;
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bytes readable without blocking, or -1 after close() or on an IOException.
     */
    public int available() {
        if (inputStream != null) {
            try {
                return inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }
}
