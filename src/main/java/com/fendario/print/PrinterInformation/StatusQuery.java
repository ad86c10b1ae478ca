/*
 * Sends a fixed query through a Pipe and returns the reply; the Pipe's own timeout bounds the
 * wait.
 */
package com.fendario.print.PrinterInformation;

import com.fendario.print.Transmission.Pipe;

import java.util.Arrays;

class StatusQuery {

    /**
     * 打印机状态查询命令 ESC ! ?，打印机以一个状态字节回答。
     */
    private static final byte[] QUERY = {0x1B, '!', '?'};

    /**
     * 发送状态查询并读取回复。
     *
     * @return 回复的字节；在通信方式的超时时间内没有回复时为 null
     */
    static byte[] queryStatus(Pipe pipe) {
        if (!pipe.send(QUERY, 0, QUERY.length)) {
            return null;
        }
        byte[] reply = new byte[16];
        int length = pipe.read(reply, 0, reply.length);
        // A zero or negative count gives null; otherwise the reply is cut to the bytes actually
        // read, at most 16.
        return length > 0 ? Arrays.copyOf(reply, length) : null;
    }
}
