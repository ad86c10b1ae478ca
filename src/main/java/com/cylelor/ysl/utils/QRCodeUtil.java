/*
 * Renders text as a square QR bitmap with ZXing and draws an optional logo over its centre.
 * BtService prints the result as a raster image.
 */
package com.cylelor.ysl.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * @return 内容为 content 的 size x size 二维码，中间是 logo；编码失败时为 null
     */
    public static Bitmap createQRCodeWithLogo(String content, int size, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // level H leaves the code readable under the logo
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // Quiet zone one module wide around the code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // The matrix is copied into a row-major array, one black or white pixel per cell.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // A bitmap built from a pixel array is immutable, and a Canvas can only draw into the
        // mutable copy.
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        if (logo != null) {
            // The logo covers a fifth of the side and is centred. A size of 300 gives a 60-pixel
            // square from 120 to 180 on both axes, with the logo scaled to fit.
            int logoSize = size / 5;
            int start = (size - logoSize) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(start, start, start + logoSize, start + logoSize), null);
        }
        return bitmap;
    }
}
