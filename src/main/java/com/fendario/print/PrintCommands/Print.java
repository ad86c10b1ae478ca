/*
 * Base for printer command classes: a subclass builds a command string, turns it into GBK bytes
 * with cCException and writes them through Print_Send to the one Pipe fixed at construction; Gray
 * is the darkness threshold the subclasses share.
 */
package com.fendario.print.PrintCommands;

import com.fendario.print.Transmission.Pipe;

import java.nio.charset.Charset;

/**
 * 打印命令类的基类：通过 Pipe 发送命令。
 */
public abstract class Print {

    /**
     * 灰度阈值：低于此值的像素打印为黑点。
     */
    protected int Gray = 128;

    private final Pipe pipe;

    public Print(Pipe communication) {
        this.pipe = communication;
    }

    /**
     * 发送数据到打印机。
     *
     * @param data 数据
     * @return 操作状态
     */
    protected boolean Print_Send(byte[] data) {
        return pipe.send(data, 0, data.length);
    }

    /**
     * 把命令字符串转换为打印机读取的字节（中文为 GBK）。
     */
    protected byte[] cCException(String content) {
        return content.getBytes(Charset.forName("GBK"));
    }

    protected boolean checkRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
