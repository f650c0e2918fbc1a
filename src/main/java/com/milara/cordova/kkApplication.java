/*
 * Application subclass that publishes its application context through a static getter and records
 * every resumed activity in kkActivityManager. getContext returns null until onCreate has run, and
 * the other classes here rely on it for preferences and system services. showUpdateDialog shows a
 * non-cancelable title-and-message dialog on the tracked activity and schedules
 * hideUpdatingGlobalDialog to dismiss it after 90 seconds.
 */
package com.milara.cordova;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class kkApplication extends Application{

    private static kkApplication instance;
    private static Context context;

    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // 当activity可与用户交互的时候，及时记录当前activity
                kkActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    private WeakReference<Activity> sCurrentActivityWeakRef;

    public static Context getContext() {
        return context;
    }

    public static synchronized kkApplication getInsance() {
        if (instance == null) {
            instance = new kkApplication();
        }
        return instance;
    }


    private Object activityUpdateLock = new Object();

    /**
     * 获取当前activity
     * @return
     */
    public Activity getCurrentActivity(){
        synchronized (activityUpdateLock){
            // Starts from kkActivityManager's activity, then replaces it with the target of this
            // instance's own weak reference whenever that reference is non-null, even when the
            // target is null.
            Activity currentActivity  = kkActivityManager.getInstance().getCurrentActivity();
            if (sCurrentActivityWeakRef != null){
                currentActivity = sCurrentActivityWeakRef.get();
            }
            return currentActivity;
        }
    }

    public AlertDialog dialog;
    //更新时提示信息
    public void showUpdateDialog(String title, String message){
        // The builder takes its activity from kkActivityManager, so before any activity has
        // resumed it receives null.
        AlertDialog.Builder builder  = new AlertDialog.Builder(kkActivityManager.getInstance().getCurrentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        // A new dialog is created and shown only when none is on screen; a call made while one is
        // showing changes nothing, and the old title and message stay.
        if (dialog == null || !dialog.isShowing()) {
            dialog = builder.create();

            dialog.show();
            ListView list = dialog.getListView();
            if( null != list ){
                list.setOnItemClickListener( null );
            }
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one. When the timer fires after 90 * 1000 ms, it dismisses whatever
            // dialog the field holds at that moment.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideUpdatingGlobalDialog();
                }
            }, 90 * 1000);
        }
    }

    public void hideUpdatingGlobalDialog(){

        // Does nothing when no dialog exists or it is already dismissed, so the timer and a direct
        // call can both run.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


}
