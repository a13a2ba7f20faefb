package com.selvefen.glo3d;

import android.app.Application;
import android.content.Context;

/**
 * The Application; keeps the process-wide context that singletons such as AuthRef are built with.
 */
public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getInstance() {
        return instance;
    }
}
