/*
 * Builds CPCL command lines as text ending in CR LF, passes each through cCException and then
 * Print_Send on the Pipe given to the superclass, and returns the boolean that Print_Send reports.
 * A label is opened with setLabelStart, filled with text, barcode, alignment, magnification and
 * image commands, and closed with setLabelEnd, which the existing docs say prints and clears the
 * image buffer. printBitmap turns an Android Bitmap into one bit per pixel, eight pixels per byte
 * with the leftmost pixel in the highest bit, and embeds the bytes as an uppercase hex string in
 * the command line.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.fendario.print.Transmission.Pipe;

/**
 * 此类定义了所有CPCL打印命令的操作。这是一个最终的类，不能被继承。
 */
final public class CPCL extends Print {

    /**
     * 构造函数专门用于超类。
     *
     * @param communication 符合Pipe接口的通信方式。
     */
    public CPCL(Pipe communication) {
        super(communication);
    }

    /**
     * 设置标签的开始。
     *
     * @param labelHigh 标签高度
     * @param quantity  打印数量
     * @return 操作状态
     */
    public boolean setLabelStart(int labelHigh, int quantity) {
        // Height and quantity are written as decimal text separated by one space, so
        // setLabelStart(400, 2) places "400 2" before the line end.
        return Print_Send(cCException("" + labelHigh + " " + quantity + "\r\n"));
    }

    /**
     * 此命令将存储在image buffer里的内容打印出来，并清除image buffer。
     *
     * @return 操作状态
     */
    public boolean setLabelEnd() {
        return Print_Send(cCException("PRINT\r\n"));
    }

    /**
     * 发送FORM命令。
     *
     * @return 操作状态
     */
    public boolean formFeed() {
        return Print_Send(cCException("FORM" + "\r\n"));
    }

    /**
     * 打印文本。
     *
     * @param xStart    X坐标起点。(单位：dots)。
     * @param yStart    Y坐标起点。(单位：dots)。
     * @param rotate    旋转角度
     * @param fontLarge 字体
     * @param fontSize  字体大小
     * @param content   打印的内容
     * @return 操作状态
     */
    public boolean printText(int xStart, int yStart, int rotate, int fontLarge, int fontSize, String content) {
        String command = "";
        // Only 90, 180 and 270 select a rotated keyword; 0 and any other value, such as 45 or -90,
        // fall to the plain unrotated form.
        switch (rotate) {
            case 90:
                command += "TEXT" + "90 ";
                break;
            case 180:
                command += "TEXT" + "180 ";
                break;
            case 270:
                command += "TEXT" + "270 ";
                break;
            default:
                command += "TEXT" + " ";
                break;
        }
        // After the keyword the fields run font, size, x, y, content, so printText(10, 20, 90, 4,
        // 0, "A") sends "TEXT90 4 0 10 20 A" and CR LF.
        return Print_Send(cCException(command + fontLarge + " " + fontSize + " " + xStart + " " + yStart + " " + content + "\r\n"));
    }

    /**
     * 此命令用于设置字体的放大率。
     *
     * @param x 纵向放大率
     * @param y 横向放大率
     * @return 操作状态
     */
    public boolean scaleCharacters(int x, int y) {
        return Print_Send(cCException("SETMAG " + x + " " + y + "\r\n"));
    }

    /**
     * 打印Code128条形码
     *
     * @param barcodeX      条形码起始位置X坐标
     * @param barcodeY      条形码起始位置Y坐标
     * @param barcodeWidth  条形码窄条(宽条)宽度
     * @param barcodeHeight 条形码高度
     * @param content       条形码内容
     *
     * @return 操作状态
     */
    public boolean printCode128(int barcodeX, int barcodeY, int barcodeWidth, int barcodeHeight, String content) {

        // The ratio field is fixed at 2, so printCode128(30, 40, 1, 50, "123") sends "BARCODE 128
        // 1 2 50 30 40 123".
        String initData = "BARCODE 128 " + barcodeWidth + " " + 2 + " " + barcodeHeight + " " + barcodeX + " " + barcodeY + " " + content + "\r\n";

        return Print_Send(cCException(initData));
    }

    /**
     * 打印Code128条形码文本设置
     *
     * @param printText    是否打印条形码文字(true打印)
     * @param positioning  条形码文字设置
     * @param placeholders 条形码为文字预留的空间
     *
     * @return 操作状态
     */
    public boolean printCode128Setting(boolean printText, @Nullable Integer positioning, @Nullable Integer placeholders) {
        if (printText) {
            // The middle field is always 0; the two nullable values are concatenated as given, and
            // Java turns a null Integer into the text null.
            return Print_Send(cCException("BARCODE-TEXT " + positioning + " " + 0 + " " + placeholders + "\r\n"));
        } else {
            return Print_Send(cCException("BARCODE-TEXT OFF\r\n"));
        }
    }

    /**
     * 打印二维码
     *
     * @param qrCodeX           二维码起始位置X坐标
     * @param qrCodeY           二维码起始位置Y坐标
     * @param qrCodeLarge       二维码元素比例大小[1-10]
     * @param horizontalSpacing 二维码设置
     * @param content           二维码内容
     * @return 操作状态
     */
    public boolean printQRCode(int qrCodeX, int qrCodeY, int qrCodeLarge, String horizontalSpacing, String content) {
        String initData = "BARCODE QR " + qrCodeX + " " + qrCodeY + "" + qrCodeLarge + "\r\n";
        switch (horizontalSpacing) {
            case "":
                initData += "";
                break;
            default:
                initData += "";
                break;
        }
        initData += "" + content + "";
        return Print_Send(cCException(initData));
    }

    /**
     * 设置标签排版对齐方式
     *
     * @param alignment 对齐方式
     * @return 操作状态
     */
    public boolean setAlignment(String alignment) {
        // Matching is exact and case-sensitive, so "Center" or any unknown value falls back to
        // LEFT; a null alignment throws NullPointerException from the String switch.
        switch (alignment) {
            case "left":
                return Print_Send(cCException("LEFT" + "\r\n"));
            case "center":
                return Print_Send(cCException("CENTER" + "\r\n"));
            case "right":
                return Print_Send(cCException("RIGHT" + "\r\n"));
            default:
                return Print_Send(cCException("LEFT" + "\r\n"));
        }
    }

    /**
     * 设置标签宽度
     *
     * @param labelWidth 标签宽度
     * @return 操作状态
     */
    public boolean setLabelWidth(int labelWidth) {
        return Print_Send(cCException("PAGE-WIDTH " + labelWidth + "\r\n"));
    }

    /**
     * 打印图片
     *
     * @param x      开始X坐标
     * @param y      开始Y坐标
     * @param bitmap 图片
     * @return 操作状态
     */
    public boolean printBitmap(int x, int y, Bitmap bitmap) {
        // Bytes per row are the width divided by 8 and rounded up: width 20 gives 2 remainder 4,
        // so wScemp becomes 3.
        byte tmpbw = (byte) (bitmap.getWidth() % 8);
        int wScemp = bitmap.getWidth() / 8;
        if (tmpbw > 0)
            wScemp++;

        // 每行每8个像素打包成1个字节，最高位在前
        byte[] pixels = new byte[wScemp * bitmap.getHeight()];
        int[] line = new int[bitmap.getWidth()];
        int index = 0;
        for (int j = 0; j < bitmap.getHeight(); j++) {
            bitmap.getPixels(line, 0, bitmap.getWidth(), 0, j, bitmap.getWidth(), 1);
            for (int i = 0, k = 0; i < wScemp; i++) {
                pixels[index] = 0;
                for (int b = 7; b >= 0; b--, k++) {
                    // k walks across wScemp * 8 positions; for width 20, positions 20 to 23 lie
                    // past the row and add 0 bits, so padding prints nothing.
                    pixels[index] |= (k < bitmap.getWidth() ? isPrintPoint(line[k]) : 0) << b;
                }
                index++;
            }
        }
        // Fields are bytes per row, height, x, y and the hex data, so a 20 x 10 image carries 3 *
        // 10 = 30 bytes as 60 hex characters.
        String initData = "" + wScemp + " " + bitmap.getHeight() + " " + x + " " + y + " " + byte2HexStr(pixels) + "\r\n";
        return Print_Send(cCException(initData));
    }

    /**
     * Packs eight pixels of row startY, starting at startX, into one byte with the first pixel in
     * bit 7; columns at or past the width give 0, the same padding printBitmap uses.
     */
    private byte calculateChar(Bitmap bitmap, int startX, int startY) {
        byte scemp = 0;
        for (int i = 7; i >= 0; i--, startX++) {
            if (startX < bitmap.getWidth()) {
                scemp |= isPrintPoint(bitmap.getPixel(startX, startY)) << i;
            } else {
                scemp |= 0 << i;
            }
        }
        return scemp;
    }

    private byte isPrintPoint(int pixcel) {
        int R = (pixcel & 0xff0000) >> 16;
        int G = (pixcel & 0xff00) >> 8;
        int B = (pixcel & 0xff);
        // Luminance 0.3 R + 0.59 G + 0.11 B is stored back in R and truncated, with alpha masked
        // off above; pure red gives 76.5, kept as 76.
        R = (int) (R * 0.3 + G * 0.59 + B * 0.11);
        // Pixels darker than the Gray threshold from the superclass become 1, meaning a printed
        // dot.
        return (byte) ((R < Gray) ? 1 : 0);
    }


    private String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; a one-digit result such as "a" is padded to "0a" and later uppercased to
            // "0A".
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }
}
