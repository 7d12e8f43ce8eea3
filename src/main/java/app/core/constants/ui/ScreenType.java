package app.core.constants.ui;

/**
 * The kind of screen in front, as recorded by the screen tracker.
 */
public enum ScreenType {
    FeedArticleView
}
