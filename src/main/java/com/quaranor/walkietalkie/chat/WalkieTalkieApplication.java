package com.quaranor.walkietalkie.chat;

import android.app.Application;

import com.appizona.yehiahd.fastsave.FastSave;

/**
 * Hands FastSave its Context before any screen reads a flag.
 */
public class WalkieTalkieApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FastSave.init(this);
    }
}
