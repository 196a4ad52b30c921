/*
 * Sets up the shared library at each process start with the bundled database, its stylesheet, the
 * publication constant and three share-message templates carrying %@READINGTITLE%@-style markers,
 * then starts the content update for the same publication name.
 */
package com.melrevia.biblereadinglibrary;

import android.app.Application;

import com.melrevia.biblereadinglibrary.model.DatabaseUpdateFeed;

/**
 * Starts the library for the Reflections publication: the bundled database, the secure database
 * and the subscription, then the content update.
 */
public class BibleReadingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        BibleReadingCommon.initInstance(this, "Reflections.sqlite", "Reflections.css", 1, BibleReadingCommon.BRF_REFLECTIONS, "",
                "Reading %@READINGTITLE%@ (%@READINGREF%@) in %@APPNAME%@",
                "Today I am reading %@READINGTITLE%@ (%@READINGREF%@) in the %@APPNAME%@ app.",
                "<p>Today's reading is %@READINGTITLE%@ (%@READINGREF%@).</p><p>Sent from %@APPNAME%@ on my %@DEVICENAME%@.</p>");

        // Runs after initInstance; ContentUpdateTest repeats this same pair of calls to start the
        // app against a database under another name.
        new DatabaseUpdateFeed().load(this, "Reflections");
    }
}
