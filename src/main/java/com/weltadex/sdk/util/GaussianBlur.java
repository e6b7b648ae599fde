package com.weltadex.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a picture (the paid checks show profiles and photos blurred) with a separable Gaussian
 * kernel, in plain Java.
 */
public class GaussianBlur {
    private int radius = 10;

    public GaussianBlur(Context context) {
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Returns a blurred copy of src. With scaleDown the blur runs on a quarter-size copy, which is
     * faster and looks the same once shown at the original size.
     */
    public Bitmap render(Bitmap src, boolean scaleDown) {
        int r = radius;
        Bitmap in = src;
        if (scaleDown && src.getWidth() >= 8 && src.getHeight() >= 8) {
            in = Bitmap.createScaledBitmap(src, src.getWidth() / 4, src.getHeight() / 4, true);
            r = Math.max(1, radius / 4);
        }
        int w = in.getWidth();
        int h = in.getHeight();
        int[] pixels = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] kernel = kernel(r);
        int[] pass = new int[w * h];
        blur(pixels, pass, w, h, kernel, r, 1, w);
        blur(pass, pixels, h, w, kernel, r, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return in == src ? out : Bitmap.createScaledBitmap(out, src.getWidth(), src.getHeight(), true);
    }

    private static float[] kernel(int r) {
        float sigma = Math.max(1f, r / 3f);
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return k;
    }

    // One pass along lines of length len; step moves along a line, lineStep to the next line.
    private static void blur(int[] in, int[] out, int len, int lines, float[] k, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int j = -r; j <= r; j++) {
                    int p = in[base + Math.min(len - 1, Math.max(0, i + j)) * step];
                    float f = k[j + r];
                    a += f * (p >>> 24);
                    red += f * ((p >> 16) & 0xFF);
                    g += f * ((p >> 8) & 0xFF);
                    b += f * (p & 0xFF);
                }
                out[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
