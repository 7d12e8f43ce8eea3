package app.forum.browse;

import com.family.affairs.R;

import org.junit.Test;

/**
 * The start command (README): runs MainActivity against the stand-in forum server and prints the
 * action bar title and the rows on the screen.
 */
public class StartApp extends ForumTestBase {
    @Test
    public void start() {
        startMain();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        for (String row : rowTexts(browseFragment().listView, R.id.title)) {
            System.out.println("  " + row);
        }
    }
}
