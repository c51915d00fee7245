/*
 * Replacement for the imaging library's ImageEffect, which no registry serves: it renders a
 * bitmap blurred (a box blur, run twice each way) into an ImageView.
 */
package imaging.bitmap.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageEffect {

    private static final int RADIUS = 8;

    private Bitmap source;

    private ImageEffect() {
    }

    public static ImageEffect with(Context context) {
        return new ImageEffect();
    }

    public ImageEffect from(Bitmap bitmap) {
        this.source = bitmap;
        return this;
    }

    public void into(ImageView view) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            pixels = blur(pixels, width, height, 1, width);
            pixels = blur(pixels, width, height, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        view.setImageBitmap(blurred);
    }

    /**
     * Averages each pixel with its neighbours up to RADIUS steps away along one direction:
     * step 1 along rows, step width along columns.
     */
    private static int[] blur(int[] in, int width, int height, int step, int lineStep) {
        int[] out = new int[in.length];
        int length = step == 1 ? width : height;
        int lines = step == 1 ? height : width;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int c = in[start + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
