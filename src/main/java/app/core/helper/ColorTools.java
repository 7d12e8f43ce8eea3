package app.core.helper;

import android.graphics.Color;

public class ColorTools {
    /**
     * Darkens a colour by a fraction: 0.2 takes a fifth off each channel and keeps the alpha.
     */
    public static int darken(int color, double fraction) {
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
