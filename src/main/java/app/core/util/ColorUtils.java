package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * White on dark colours, black on light ones, by perceived brightness.
     */
    public static int getContrastColor(int color) {
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The contrast colour of a colour string such as "#3F51B5".
     */
    public static int parseContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }
}
