/*
 * Builds the app's shared services once in onCreate and keeps them in public fields, which screens
 * reach by casting getApplicationContext(). Fresco is set up before anything else, and the module
 * manager and settings are built before the forum repository, which receives both. openUrl routes
 * web addresses through the overridden startActivity.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.manager.AppSettings;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ModuleTracker;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.ThemeManager;
import com.appyet.view.OverlayController;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.service.CredentialStore;
import app.core.service.ForumRepository;
import app.core.service.ForumSession;
import app.core.service.ForumUrlBuilder;

/**
 * The application: creates its parts once and holds them for the screens.
 */
public class ApplicationContext extends Application {
    public AppSettings settings;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public ForumRepository forumManager;
    public ForumUrlBuilder forumUrlBuilder;
    public CredentialStore credentialStore;
    public ForumSession forumSession;
    public OverlayController overlayController;
    public ModuleTracker moduleTracker;
    public ScreenTracker screenTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco must be initialized before any drawee view loads an image.
        Fresco.initialize(this);
        settings = new AppSettings(this);
        themeManager = new ThemeManager(getResources());
        moduleManager = new ModuleManager(getResources());
        // Needs moduleManager and settings already assigned, since it receives them here.
        forumManager = new ForumRepository(moduleManager, settings);
        forumUrlBuilder = new ForumUrlBuilder();
        credentialStore = new CredentialStore(this);
        forumSession = new ForumSession();
        overlayController = new OverlayController();
        moduleTracker = new ModuleTracker();
        screenTracker = new ScreenTracker();
    }

    /**
     * Screens are started from the application context here, outside any task, so each gets a new
     * one.
     */
    @Override
    public void startActivity(Intent intent) {
        // Without this flag, starting an activity from a non-activity context throws on Android.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // Any app that handles ACTION_VIEW for the URL's scheme may open it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
