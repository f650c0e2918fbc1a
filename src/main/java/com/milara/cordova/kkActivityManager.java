/*
 * Process-wide holder for the activity most recently passed to setCurrentActivity, which
 * kkApplication calls on each resume. It keeps only a weak reference under a private lock, so
 * getCurrentActivity returns null before the first set or once that activity has been
 * garbage-collected.
 */
package com.milara.cordova;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class kkActivityManager {
    private static kkActivityManager sInstance = new kkActivityManager();
    private WeakReference<Activity> sCurrentActivityWeakRef;

    private kkActivityManager(){}

    public static kkActivityManager getInstance(){
        return sInstance;
    }

    private Object activityUpdateLock = new Object();

    //获取当前activity

    public Activity getCurrentActivity(){
        synchronized (activityUpdateLock){
            Activity currentActivity  = null;
            if (sCurrentActivityWeakRef != null){
                currentActivity = sCurrentActivityWeakRef.get();
            }
            return currentActivity;
        }
    }

    //重新设置当前activity
    public void setCurrentActivity(Activity activity){
        synchronized (activityUpdateLock){
            sCurrentActivityWeakRef = new WeakReference<>(activity);
        }
    }
}
