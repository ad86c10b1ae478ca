/*
 * Builds ZPL commands as text and sends each one at once through the inherited Pipe. A label is
 * made by calling setLabelStart, then size, text, QR code and bitmap commands, then setLabelEnd.
 * Nothing is buffered or checked on this side, every command ends in CR LF, and each is encoded as
 * GBK before sending.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.Transmission.Pipe;

/**
 * 此类定义了所有ZPL打印命令的操作。这是一个最终的类，不能被继承。
 */
final public class ZPL extends Print {

    /**
     * 内置字体的基本字高（单位：dots），printText 的放大率以此为单位。
     */
    private static final int FONT_SIZE = 24;

    /**
     * 构造函数专门用于超类。
     *
     * @param communication 符合Pipe接口的通信方式。
     */
    public ZPL(Pipe communication) {
        super(communication);
    }

    /**
     * 标签开始，中文按 GBK 多字节编码。
     *
     * @return 操作状态
     */
    public boolean setLabelStart() {
        return Print_Send(cCException("^XA^CI26\r\n"));
    }

    /**
     * 标签结束，打印标签。
     *
     * @return 操作状态
     */
    public boolean setLabelEnd() {
        return Print_Send(cCException("^XZ\r\n"));
    }

    public boolean setLabelWidth(int labelWidth) {
        return Print_Send(cCException("^PW" + labelWidth + "\r\n"));
    }

    public boolean setLabelLength(int labelLength) {
        return Print_Send(cCException("^LL" + labelLength + "\r\n"));
    }

    /**
     * 以打印机内置字体打印文本。
     *
     * @param xMul 横向放大率
     * @param yMul 纵向放大率
     */
    public boolean printText(int x, int y, int xMul, int yMul, String text) {
        // Height comes from yMul and width from xMul, both in 24-dot steps: xMul 2 and yMul 2 give
        // ^A0N,48,48.
        return Print_Send(cCException("^FO" + x + "," + y + "^A0N," + FONT_SIZE * yMul + "," + FONT_SIZE * xMul
                + "^FD" + text + "^FS\r\n"));
    }

    /**
     * 以 TrueType 字体打印文本。
     */
    public boolean printTextTTF(int x, int y, int height, int width, String text) {
        return Print_Send(cCException("^FO" + x + "," + y + "^A@N," + height + "," + width + ",E:SIMSUN.TTF"
                + "^FD" + text + "^FS\r\n"));
    }

    /**
     * 打印二维码
     *
     * @param magnification 放大率[1-10]
     * @param errorLevel    纠错等级 H、Q、M 或 L
     */
    public boolean printQRCode(int x, int y, int magnification, char errorLevel, String content) {
        // errorLevel becomes the first character of the field data, followed by A and a comma: 'Q'
        // with content abc gives ^FDQA,abc.
        return Print_Send(cCException("^FO" + x + "," + y + "^BQN,2," + magnification
                + "^FD" + errorLevel + "A," + content + "^FS\r\n"));
    }

    /**
     * 打印图片，每行每8个像素打包成1个字节，最高位在前，1为黑点。
     */
    public boolean printBitmap(int x, int y, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a 20-pixel row needs 3 bytes, and the last 4 bits of the third
        // byte are padding.
        int bytesPerRow = (width + 7) / 8;
        int[] line = new int[width];
        StringBuilder data = new StringBuilder(bytesPerRow * height * 2);
        for (int j = 0; j < height; j++) {
            bitmap.getPixels(line, 0, width, 0, j, width, 1);
            for (int i = 0; i < bytesPerRow; i++) {
                int value = 0;
                for (int b = 0; b < 8; b++) {
                    int k = i * 8 + b;
                    // Each pixel's bit is shifted in from the right, so after eight steps the
                    // first pixel sits in the top bit; columns past the width add 0.
                    value = (value << 1) | (k < width ? isPrintPoint(line[k]) : 0);
                }
                data.append(String.format("%02X", value));
            }
        }
        int total = bytesPerRow * height;
        // Data is two hex characters per byte, and the byte count total is given for both length
        // fields: 300 rows of 38 bytes give ^GFA,11400,11400,38.
        return Print_Send(cCException("^FO" + x + "," + y + "^GFA," + total + "," + total + "," + bytesPerRow
                + "," + data + "^FS\r\n"));
    }

    private int isPrintPoint(int pixel) {
        int R = (pixel & 0xff0000) >> 16;
        int G = (pixel & 0xff00) >> 8;
        int B = (pixel & 0xff);
        // Weighted sum with integer truncation: pure red gives 76, below the default Gray of 128,
        // so it prints; a fully transparent pixel never prints, whatever its colour.
        int gray = (int) (R * 0.3 + G * 0.59 + B * 0.11);
        return (Color.alpha(pixel) != 0 && gray < Gray) ? 1 : 0;
    }
}
