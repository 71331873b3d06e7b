package com.melterio.stariosdk;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StarBitmapTest {

    @Test
    public void bitmapBecomesRasterLinesOfBlackDots() {
        // 10 x 3: a line with its first and last dot black, a white line, and a line where only
        // the dark grey dot is black (transparent black and light grey print white).
        Bitmap picture = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        picture.setPixel(0, 0, Color.BLACK);
        picture.setPixel(9, 0, Color.BLACK);
        picture.setPixel(1, 2, Color.DKGRAY);
        picture.setPixel(2, 2, Color.TRANSPARENT);
        picture.setPixel(3, 2, Color.LTGRAY);
        StarBitmap starBitmap = new StarBitmap(picture, false, 576);

        assertArrayEquals(new byte[]{'b', 2, 0, (byte) 0x80, 0x40, 'b', 2, 0, 0, 0, 'b', 2, 0, 0x40, 0},
                starBitmap.getImageRasterDataForPrinting(false));
        // compressed, the white line is sent as ESC * r Y 1 NUL
        assertArrayEquals(new byte[]{'b', 2, 0, (byte) 0x80, 0x40, 0x1b, '*', 'r', 'Y', '1', 0, 'b', 2, 0, 0x40, 0},
                starBitmap.getImageRasterDataForPrinting(true));
    }
}
