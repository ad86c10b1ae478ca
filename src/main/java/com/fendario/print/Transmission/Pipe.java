/*
 * Transport contract shared by the command classes and status queries: send reports success, read
 * returns a byte count, and timeout is a field left to subclasses.
 */
package com.fendario.print.Transmission;

/**
 * 打印机通信方式的基类：蓝牙、Wi-Fi 和 USB。
 */
public abstract class Pipe {

    /**
     * 读写超时时间（毫秒）。
     */
    protected int timeout;

    public abstract boolean send(byte[] data, int offset, int length);

    public abstract int read(byte[] data, int offset, int length);

    public abstract void close();

    public abstract boolean setTimeOut(int time);

    public abstract boolean isConnected();
}
