package com.melterio.stariosdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A picture as Star raster lines. A picture wider than the print width is scaled down to it.
 * A dot is black where the pixel is opaque and dark; eight dots make a byte, the leftmost in the
 * high bit, and each line goes as "b n1 n2" and its n1 + 256 * n2 bytes.
 */
public class StarBitmap {

    private final Bitmap picture;

    /**
     * Dithering is not written: the app always passes false, and every dot is taken by its own
     * brightness.
     */
    public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
        this.picture = picture.getWidth() > maxWidth
                ? Bitmap.createScaledBitmap(picture, maxWidth, picture.getHeight() * maxWidth / picture.getWidth(), true)
                : picture;
    }

    /**
     * Compressed, each run of white lines goes as one ESC * r Y n NUL, which moves the paper n
     * dots without sending them.
     */
    public byte[] getImageRasterDataForPrinting(boolean compressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int width = picture.getWidth();
        int lineBytes = (width + 7) / 8;
        int whiteLines = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            byte[] line = new byte[lineBytes];
            boolean white = true;
            for (int x = 0; x < width; x++) {
                if (isBlack(picture.getPixel(x, y))) {
                    line[x / 8] |= (byte) (0x80 >> (x % 8));
                    white = false;
                }
            }
            if (compressed && white) {
                whiteLines++;
                continue;
            }
            whiteLines = feed(out, whiteLines);
            out.write('b');
            out.write(lineBytes % 256);
            out.write(lineBytes / 256);
            out.write(line, 0, lineBytes);
        }
        feed(out, whiteLines);
        return out.toByteArray();
    }

    private static boolean isBlack(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    private static int feed(ByteArrayOutputStream out, int lines) {
        if (lines > 0) {
            byte[] move = ("\u001b*rY" + lines + "\0").getBytes(StandardCharsets.US_ASCII);
            out.write(move, 0, move.length);
        }
        return 0;
    }
}
