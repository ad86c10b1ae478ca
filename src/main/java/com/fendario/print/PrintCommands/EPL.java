/*
 * Builds EPL commands as strings and sends each through printToBytes, which runs cCException and
 * then Print_Send on the Pipe given to the superclass and returns its boolean. Shorter overloads
 * supply defaults (rotation 0, font 8, quantity 1) and delegate to the full methods. The box and
 * line drawing methods and the label size setters check their numbers first and return false
 * without sending when a check fails. printBitmap sends a text header and then the raw packed
 * bytes, encoding dark pixels as 0 and padding as 1, the reverse of the CPCL bitmap packing.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

/**
 * 此类定义了所有EPL打印命令的操作。这是一个最终的类，不能被继承。
 */
final public class EPL extends Print {

    /**
     * 构造函数专门用于超类。
     *
     * @param communication 符合Pipe接口的通信方式。
     */
    public EPL(Pipe communication) {
        super(communication);
    }

    /**
     * 转义输入为Bytes并打印。
     *
     * @param content 内容
     * @return 操作状态
     */
    private boolean printToBytes(String content) {

        // Every EPL text command goes through here, so a change to cCException handling affects
        // them all; the raw bitmap bytes skip this path.
        return Print_Send(cCException(content));
    }

    /**
     * 告诉打印机开始处理打印内容。
     * 调用 Print.setLabelEnd() 方法结束打印。
     *
     * @return 操作状态
     */
    public boolean setLabelStart() {
        return printToBytes("");
    }

    /**
     * 告诉打印机标签已经完全定义，并开始处理打印内容
     *
     * @param labelNumber 打印的数量。
     * @return 操作状态
     */
    public boolean setLabelEnd(int labelNumber) {
        return printToBytes("" + labelNumber + "");
    }

    /**
     * 告诉打印机标签已经完全定义，并开始处理打印内容。
     *
     * @return 操作状态
     */
    public boolean setLabelEnd() {
        // Defaults the quantity to one label.
        return setLabelEnd(1);
    }

    /**
     * 打印文本。
     *
     * @param xStart         打印起始位置X坐标。
     * @param yStart         打印起始位置Y坐标。
     * @param rotate         旋转角度，0=0° 1=90° 2=180° 3=270°。
     * @param horizontalSize 将水平尺寸乘以因子(1-10)。
     * @param verticalSize   将垂直尺寸乘以因子(1-10)。
     * @param reverseOut     禁用（True）或启用（False）逆序输出。
     * @param font           字体名称。
     * @param text           要打印的内容。
     * @return 操作状态
     */
    public boolean printText(int xStart, int yStart, int rotate, int horizontalSize, int verticalSize, boolean reverseOut, int font, String text) {
        String instructions = "";
        // Rotation codes 1 to 3 are kept and every other value, such as 4 or -1, becomes 0, so the
        // field is always a single digit from 0 to 3.
        switch (rotate) {
            case 1:
                rotate = 1;
                break;
            case 2:
                rotate = 2;
                break;
            case 3:
                rotate = 3;
                break;
            default:
                rotate = 0;
                break;
        }
        // Fields are appended as x, y, rotation, font, horizontal factor, vertical factor, then
        // the reverse flag and the text; the size factors are not range-checked.
        instructions += xStart + "" + yStart + "" + rotate + "" + font + "" + horizontalSize + "" + verticalSize + "";
        if (reverseOut) {
            instructions += "";
        } else {
            instructions += "";
        }
        instructions += "" + text + "";

        return printToBytes(instructions);
    }

    /**
     * 打印文本。
     *
     * @param xStart         打印起始位置X坐标。
     * @param yStart         打印起始位置Y坐标。
     * @param rotate         旋转角度，0=0° 1=90° 2=180° 3=270°。
     * @param horizontalSize 将水平尺寸乘以因子(1-10)。
     * @param verticalSize   将垂直尺寸乘以因子(1-10)。
     * @param reverseOut     禁用（True）或启用（False）逆序输出。
     * @param text           要打印的内容。
     * @return 操作状态
     */
    public boolean printText(int xStart, int yStart, int rotate, int horizontalSize, int verticalSize, boolean reverseOut, String text) {
        // The font defaults to 8.
        return printText(xStart, yStart, rotate, horizontalSize, verticalSize, reverseOut, 8, text);
    }

    /**
     * 打印文本。这是对printText(int xStart, int yStart, int rotate, int horizontalSize, int verticalSize, boolean reverseOut, String text)函数的一个简化。
     *
     * @param xStart         打印起始位置X坐标。
     * @param yStart         打印起始位置Y坐标。
     * @param horizontalSize 将水平尺寸乘以因子(1-10)。
     * @param verticalSize   将垂直尺寸乘以因子(1-10)。
     * @param reverseOut     禁用（True）或启用（False）逆序输出。
     * @param text           要打印的内容。
     * @return 操作状态
     */
    public boolean printText(int xStart, int yStart, int horizontalSize, int verticalSize, boolean reverseOut, String text) {
        return printText(xStart, yStart, 0, horizontalSize, verticalSize, reverseOut, 8, text);
    }

    /**
     * 打印条形码。
     *
     * @param xStart            打印起始位置X坐标。
     * @param yStart            打印起始位置Y坐标。
     * @param rotate            旋转角度，0=0° 1=90° 2=180° 3=270°。
     * @param height            条形码高度。
     * @param horizontalMagnify 水平放大(1-9)。
     * @param isPrintText       是否同步打印出条形码对应的字符。
     * @param text              打印的内容。
     * @return 操作状态
     */
    public boolean printCode128(int xStart, int yStart, int rotate, int height, int horizontalMagnify, boolean isPrintText, String text) {

        String instructions = "";
        // Same normalisation as printText: values outside 1 to 3 become 0.
        switch (rotate) {
            case 1:
                rotate = 1;
                break;
            case 2:
                rotate = 2;
                break;
            case 3:
                rotate = 3;
                break;
            default:
                rotate = 0;
                break;
        }
        // Order is x, y, rotation, height, horizontal magnification, then the text flag and the
        // content.
        instructions += xStart + "" + yStart + "" + rotate + "" + height + "" + horizontalMagnify + "";
        if (isPrintText) {
            instructions += "";
        } else {
            instructions += "";
        }
        instructions += "" + text + "";

        return printToBytes(instructions);
    }

    /**
     * 打印条形码。此命令是对printCode128(int xStart, int yStart, int rotate, int height, int horizontalMagnify, boolean isPrintText, String text)命令方法的简化。
     *
     * @param xStart            打印起始位置X坐标。
     * @param yStart            打印起始位置Y坐标。
     * @param height            条形码高度。
     * @param horizontalMagnify 水平放大(1-9)。
     * @param isPrintText       是否同步打印出条形码对应的字符。
     * @param text              文本内容。
     * @return 操作状态
     */
    public boolean printCode128(int xStart, int yStart, int height, int horizontalMagnify, boolean isPrintText, String text) {
        return printCode128(xStart, yStart, 0, height, horizontalMagnify, isPrintText, text);
    }

    /**
     * Appends x, y and horizontalSize, then a part chosen by errorLevel, then the text; levels 0,
     * 2 and 3 each have a branch, and every other value, including 1, takes the default.
     */
    public boolean printQrCode(int xStart, int yStart, int horizontalSize, int errorLevel, String text) {

        String instructions = "";
        instructions += xStart + "" + yStart + "" + horizontalSize + "";
        switch (errorLevel) {
            case 0:
                instructions += "";
                break;
            case 2:
                instructions += "";
                break;
            case 3:
                instructions += "";
                break;
            default:
                instructions += "";
                break;
        }
        instructions += "" + text + "";


        return printToBytes(instructions);
    }

    /**
     * Bytes per row are the width rounded up to a multiple of eight, then divided by eight: width
     * 10 gives 2 bytes per row and 2 * height bytes, filled row by row.
     */
    public boolean printBitmap(Bitmap bitmap, int xStart, int yStart) {
        byte tmpbw = (byte) (bitmap.getWidth() % 8);
        int wScemp = bitmap.getWidth() / 8;
        if (tmpbw > 0)
            wScemp++;
        int wallScemp = wScemp * bitmap.getHeight();
        byte[] result = new byte[wallScemp];
        int index = 0;
        for (int j = 0; j < bitmap.getHeight(); j++) {
            for (int i = 0; i < wScemp; i++, index++) {
                result[index] = calculateChar(bitmap, i * 8, j);
            }
        }
        // The header lists x, y, bytes per row and height in that order.
        String initData = "" + xStart + "" + yStart + "" + wScemp + "" + bitmap.getHeight() + "";

        // The && short-circuits, so the image bytes go out only if the header send reported
        // success, and the result is true only if both sends succeed.
        return printToBytes(initData) && Print_Send(result);
    }

    /**
     * Same bit order as in CPCL, first pixel in bit 7, but columns past the width are set to 1;
     * for width 10 the second byte of each row takes bits 5 to 0 from padding.
     */
    private byte calculateChar(Bitmap bitmap, int startX, int startY) {
        byte scemp = 0;
        for (int i = 7; i >= 0; i--, startX++) {
            if (startX < bitmap.getWidth()) {
                scemp |= isPrintPoint(bitmap.getPixel(startX, startY)) << i;
            } else {
                scemp |= 1 << i;
            }
        }
        return scemp;
    }

    /**
     * Uses the same weighted luminance with alpha masked off, but pixels darker than Gray give 0
     * and the rest give 1, so black is 0 here.
     */
    private byte isPrintPoint(int pixcel) {
        int R = (pixcel & 0xff0000) >> 16;
        int G = (pixcel & 0xff00) >> 8;
        int B = (pixcel & 0xff);
        R = (int) (R * 0.3 + G * 0.59 + B * 0.11);
        return (byte) ((R < Gray) ? 0 : 1);
    }


    public boolean DSTear2Cut() {
        byte[] initData = new byte[]{
        };
        return Print_Send(initData);
    }

    public boolean cut() {
        byte[] initData = new byte[]{
        };
        return Print_Send(initData);
    }

    /**
     * The height must pass checkRange(0, 65535) and the gap checkRange(0, 240); if either is
     * rejected the method returns false and sends nothing.
     */
    public boolean setLabelLength(int labelHigh, int labelSp) {
        if (!checkRange(labelHigh, 0, 65535))
            return false;
        if (!checkRange(labelSp, 0, 240))
            return false;

        return printToBytes("" + labelHigh + "" + labelSp + "\r\n");
    }

    public boolean setPrintDirection(boolean linear) {
        if (linear) {
            return printToBytes("");
        } else {
            return printToBytes("");
        }
    }

    public boolean setLabelWidth(int labelWidth) {
        // Negative widths are rejected; zero is accepted and sent.
        if (labelWidth < 0)
            return false;
        return printToBytes("" + labelWidth + "\r\n");
    }

    public boolean disableTopOfBack() {
        return printToBytes("");
    }

    public boolean enableTopOfBack() {
        return printToBytes("");
    }

    public boolean boxDraw(int xStart, int yStart, int xEnd, int yEnd, int lineW) {
        // Any negative coordinate or line width rejects the whole call; zero is allowed, and the
        // end point is not required to lie after the start.
        if (xStart < 0 || yStart < 0 || xEnd < 0 || yEnd < 0 || lineW < 0)
            return false;

        return printToBytes("" + xStart + "" + yStart + "" + xEnd + "" + yEnd + "" + lineW + "\r\n");
    }

    //直线绘制(黑线)
    public boolean lineDrawBlack(int xStart, int yStart, int xEnd, int yEnd) {
        // Only non-negativity is checked; the points are sent as xStart, yStart, xEnd, yEnd.
        if (xStart < 0 || yStart < 0 || xEnd < 0 || yEnd < 0)
            return false;

        return printToBytes("" + xStart + "" + yStart + "" + xEnd + "" + yEnd + "\r\n");
    }

    public boolean lineDrawDiagonal(int x4, int y4, int x5, int y5, int lineW) {
        // Same checks as boxDraw, with the line width as the fifth field.
        if (x4 < 0 || y4 < 0 || x5 < 0 || y5 < 0 || lineW < 0)
            return false;

        return printToBytes("" + x4 + "" + y4 + "" + x5 + "" + y5 + "" + lineW + "\r\n");
    }

    public boolean lineDrawWhite(int xStart, int yStart, int xEnd, int yEnd) {
        // Same validation and field order as lineDrawBlack.
        if (xStart < 0 || yStart < 0 || xEnd < 0 || yEnd < 0)
            return false;

        return printToBytes("" + xStart + "" + yStart + "" + xEnd + "" + yEnd + "\r\n");
    }

    public boolean lineDrawExclusiveOR(int xStart, int yStart, int xEnd, int yEnd) {
        // Same validation and field order as lineDrawBlack.
        if (xStart < 0 || yStart < 0 || xEnd < 0 || yEnd < 0)
            return false;

        return printToBytes("" + xStart + "" + yStart + "" + xEnd + "" + yEnd + "\r\n");
    }


}
