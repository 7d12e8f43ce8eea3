/*
 * Recolours a menu item's icon with a single colour that replaces the icon's own colours.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public class MenuIconTinter {
    /**
     * Tints the item's icon with a colour resource.
     */
    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this icon its own state, so the colour filter does not recolour other
            // places that use the same drawable resource.
            icon = icon.mutate();
            icon.setColorFilter(context.getResources().getColor(colorResId), PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }
}
