package app.core.util;

import android.content.Context;

public class DisplayUtils {
    /**
     * Density-independent pixels to pixels, rounded: 54dp at density 3 gives 162px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
