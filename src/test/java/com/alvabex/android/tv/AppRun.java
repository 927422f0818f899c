package com.alvabex.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alvabex.android.privacy.PrivacyDrawables;
import com.bytedance.mira.Mira;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start command (see README): the app starts from its manifest (TvApplication attach and onCreate),
 * then the launcher activity is launched as the system would, activities it starts are launched in
 * turn, and the main looper runs. Prints what the screen shows and saves a screenshot.
 * Properties: -Dextras="k=v;k2=v2" (string extras), -Ddata=<uri>, -Dseconds=<main looper time>,
 * -Dscreenshot=<png path>, -Dagreed=true (the privacy consent given earlier, stored as the consent
 * dialog stores it), -Dplugin=<apk> (a business plugin file installed, as the plugin downloader
 * installs it; src/test/resources/business_plugin.apk is the stand-in's). Both are done after the
 * app's start, before the launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!System.getProperty("data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        if (Boolean.getBoolean("agreed")) {
            PrivacyDrawables.INSTANCE.markPrivacyAgreed();
        }
        if (!System.getProperty("plugin", "").isEmpty()) {
            System.out.println("plugin installed: " + Mira.installPlugin(new File(System.getProperty("plugin"))));
        }
        // A TV has no touch screen: its windows start out of touch mode, so the focused control shows.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        Activity top = null;
        for (int i = 0; intent != null && i < 10; i++) {
            System.out.println("launch: " + intent);
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // A page of the business plugin, which this build does not hold.
                System.out.println("  not in this build");
                break;
            }
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            if (!activity.isFinishing() || top == null) {
                top = activity;
            }
            System.out.println("  " + cls.getSimpleName() + (activity.isFinishing() ? " finished" : " shown"));
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        System.out.println("activity on top: " + top.getClass().getName());
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Every window on screen, bottom to top (the activity, then dialogs over it).
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.sort(Comparator.comparingInt(w -> ((WindowManager.LayoutParams) w.getLayoutParams()).type));
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE || window.getWidth() == 0) {
                continue;
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(window, texts);
            System.out.println((window == decor ? "activity window" : "window over it") + ":" + (texts.length() == 0 ? " (no text)" : texts));
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
