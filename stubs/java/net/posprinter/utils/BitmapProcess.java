// Replacement for the printer maker's bitmap helper, which no registry serves: only the call that the app makes.
package net.posprinter.utils;

import android.graphics.Bitmap;

public class BitmapProcess {

    /**
     * @return bitmap scaled to width, keeping its aspect ratio
     */
    public static Bitmap compressBmpByYourWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
