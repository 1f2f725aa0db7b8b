/*
 * Entry activity that sets its layout, starts SplashActivity only when it is the base of the
 * current task, and finishes itself in every case. When it opens on top of an existing task, it
 * just closes and leaves the activities already in that task as they were.
 */
package jp.drabelio.android.cl_smart;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ui.base.TitleBarActivity;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class LauncherActivity extends TitleBarActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        redirectToSplash();
    }


    /** タスクの起点が自分自身ならSplashActivityを起動し、自身は終了する。
     */
    private void redirectToSplash() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentName = new ComponentName(this, getClass());

        // Compares the current task's base component with this activity's class to decide whether
        // this launch started the task.
        if (isRunningInTask(activityManager, componentName)) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }


    /**
     * Only the first task returned is checked. From Lollipop on, getAppTasks lists this app's own
     * tasks; before that, getRunningTasks returns up to 10 running tasks, starting with the
     * foreground one.
     */
    public boolean isRunningInTask(ActivityManager activityManager, ComponentName componentName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activityManager.getAppTasks().get(0).getTaskInfo().baseIntent.getComponent().equals(componentName))
                return true;
        } else {
            if (activityManager.getRunningTasks(10).get(0).baseActivity.equals(componentName))
                return true;
        }
        return false;
    }


}
