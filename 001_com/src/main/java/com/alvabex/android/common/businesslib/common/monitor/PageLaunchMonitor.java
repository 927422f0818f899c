/*
 * Measures how long each newly created activity takes to reach its first frame, and logs the
 * result under a label that separates new users from returning ones. init reads the new-user flag
 * and, when the context is an Application, registers lifecycle callbacks; without init nothing is
 * measured and isNewUser stays false. Each onActivityCreated remembers the activity weakly and
 * calls monitorFirstFrame. That method stamps a start time and adds a one-shot pre-draw listener
 * that computes and logs the elapsed time. The Timing object and lastActivityName are shared by
 * every measurement this instance makes.
 */
package com.alvabex.android.common.businesslib.common.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.SingletonFactory;
import com.alvabex.android.common.commonbase.hooks.ActivityLifecycleAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class PageLaunchMonitor {
    private static final String LABEL_PAGE_FIRST_FRAME_NEWUSER = "page_first_frame_newuser";
    private static final String LABEL_PAGE_FIRST_FRAME = "page_first_frame";

    final Timing timing = new Timing();
    final Map<String, Long> timestamps = new HashMap<>();
    /**
     * Static, and set from Logger.debug() each time an instance is constructed; it only gates the
     * extra debug log line.
     */
    static boolean debugEnabled;

    String lastActivityName;
    private Context context;
    boolean isNewUser;
    WeakReference<Activity> resumedActivity;



    private static SingletonFactory<PageLaunchMonitor> factory =
            new SingletonFactory<PageLaunchMonitor>() {
                @Override
                protected PageLaunchMonitor create(Object... args) {
                    return new PageLaunchMonitor((Context) args[0]);
                }
            };

    private PageLaunchMonitor(Context context) {
        this.context = context;
        debugEnabled = Logger.debug();
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            resumedActivity = new WeakReference<>(activity);
            monitorFirstFrame(activity);
        }
    };

    public void init() {
        // A stored last version code of 0 or below, as on a first install, marks this run as a new
        // user.
        isNewUser = AppSettings.getInstance().lastVersionCode.get() <= 0;
        // Only an Application can register activity lifecycle callbacks; with any other context,
        // no activity is ever measured.
        if (context instanceof Application) {
            Application app = (Application) context;
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public static PageLaunchMonitor getInstance() {
        return factory.get(BaseApplication.getInst().getContext());
    }

    void monitorFirstFrame(final Activity activity) {
        if (activity == null) {
            return;
        }
        final String name = activity.getClass().getSimpleName();
        // Consecutive creations of the same class name are measured once: A, A (for example when
        // recreated) logs once, but A, B, A logs three times.
        if (StringUtils.equal(lastActivityName, name)) {
            return;
        }
        lastActivityName = name;
        final long startTime = SystemClock.uptimeMillis();
        // This start time is kept in the shared Timing, which a later activity can overwrite
        // before this one draws.
        timing.startTime = startTime;
        View decorView;
        try {
            decorView = activity.getWindow().getDecorView();
        } catch (RuntimeException e) {
            return;
        }
        //monitor page launch time;
        decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                final View decor;
                decor = activity.getWindow().getDecorView();
                // Removing the listener on its first call means only the first frame is timed.
                decor.getViewTreeObserver().removeOnPreDrawListener(this);
                // Restored from the captured local in case another activity replaced the shared
                // start time while this one was waiting to draw.
                timing.startTime = startTime;
                timing.endTime = SystemClock.uptimeMillis();
                String label = isNewUser ? LABEL_PAGE_FIRST_FRAME_NEWUSER : LABEL_PAGE_FIRST_FRAME;
                MonitorLogger.logDuration(label, name, timing.getElapsedMs());

                if (debugEnabled) {
                    Logger.d("PageLaunchMonitor", label + " " + name + " " + timing.getElapsedMs());
                }
                // Returning true lets this frame draw as normal.
                return true;
            }
        });
    }

    class Timing {
        long startTime;
        long endTime;

        /**
         * Start 1000 and end 1350 (uptime ms) gives 350.
         */
        long getElapsedMs() {
            return endTime - startTime;
        }
    }

}
