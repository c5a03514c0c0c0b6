/*
 * Keeps a static reference to the application object, which getInstance returns from anywhere.
 */
package com.solvavia.tracker;

import android.app.Application;

public class MyApplication extends Application {

private static MyApplication mRef;
    public MyApplication(){
        MyApplication.mRef = this;
    }

    public static MyApplication getInstance() {
        return mRef;
    }

}
