/*
 * Keeps the running Application in a static field set in onCreate, so getInstance fails with a
 * message if called before then.
 */
package com.d.after_sales.tools;

import android.app.Application;

import java.util.Objects;

public class XToolApplication extends Application {

    private static Application INSTANCE;

    public static Application getInstance() {
        return Objects.requireNonNull(INSTANCE, "please inherit BaseApplication or call setApplication.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }
}
