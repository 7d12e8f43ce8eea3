package app.core.helper;

import android.content.Context;
import android.text.Html;

public class StringFormatter {
    /**
     * Forum names come with HTML entities (such as &amp;amp;): this gives the text to show.
     */
    public static String format(Context context, String text) {
        return Html.fromHtml(text).toString();
    }
}
