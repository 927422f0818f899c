/*
 * Shows a crash report, passed in the intent's "exception" extra, as a focusable and scrollable
 * list of lines, with a button that restarts the app. onCreate splits the text into lines for
 * LogAdapter, whose holders render each line as a TextView coloured by createTextColorList.
 * Clicking the button calls restartApp, which posts work to the main-thread handler: it kills the
 * app's other processes, relaunches the launch activity and then kills its own process. Back first
 * returns focus to the button and scrolls to the top before it lets the activity close.
 */
package com.alvabex.android.common.businesslib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.common.utility.UIUtils;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.alvabex.android.tv.application.util.ProcessUtils;
import com.ss.android.common.util.ToolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class CrashPreviewActivity extends Activity implements View.OnClickListener {

    /**
     * The focused entry must come first because a ColorStateList uses the first matching entry;
     * the {0} spec matches any state, so it acts as the fallback for normalColor.
     */
    public static ColorStateList createTextColorList(int normalColor, int focusColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{0}
        };
        int[] colors = new int[]{focusColor, normalColor};
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }

    private static class LogViewHolder extends RecyclerView.ViewHolder {

        LogViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Empty lines are made unfocusable, so D-pad navigation skips blank rows while rows with
         * text can take focus and show the focus colour.
         */
        void bind(String text) {
            itemView.setFocusable(!TextUtils.isEmpty(text));
            TextView textView = (TextView) itemView;
            textView.setText(text);
        }
    }

    private static class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {

        private final List<String> lines;

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        LogAdapter(List<String> lines) {
            this.lines = lines;
        }

        /**
         * Each row is a plain TextView that fills the width, with 2dp padding top and bottom and
         * 4dp left and right, since padding << 1 doubles it.
         */
        public LogViewHolder createHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(createTextColorList(Color.parseColor("#ffffff"), Color.parseColor("#ffff2056")));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) UIUtils.dip2Px(context, 2);
            textView.setPadding(padding << 1, padding, padding << 1, padding);
            return new LogViewHolder(textView);
        }

        public void bindHolder(LogViewHolder holder, int position) {
            holder.bind(lines.get(position));
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }
    }

    private String exceptionText;
    private TextView restartButton;
    private RecyclerView logRecycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or an empty or missing extra finishes the activity before any layout is
        // set.
        exceptionText = intent == null ? null : intent.getStringExtra("exception");
        if (TextUtils.isEmpty(exceptionText)) {
            finish();
            return;
        }
        setContentView(R.layout.crash_preview_layout);
        restartButton = (TextView) findViewById(R.id.tv_restart);
        restartButton.setText("又崩了\ud83d\ude02\ud83d\ude02 | 点击重启");
        restartButton.setTextColor(createTextColorList(Color.parseColor("#ffffff"), Color.parseColor("#ffff2056")));
        restartButton.setOnClickListener(this);
        logRecycler = (RecyclerView) findViewById(R.id.rc_log);
        logRecycler.setLayoutManager(new LinearLayoutManager(this));
        // readLine splits on \n, \r or \r\n, so each list row is one report line without its
        // terminator; if reading stops early, the lines read so far are still shown.
        BufferedReader reader = new BufferedReader(new StringReader(exceptionText));
        List<String> lines = new ArrayList<>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
        }
        logRecycler.setAdapter(new LogAdapter(lines));
    }

    @Override
    public void onClick(View v) {
        // restartApp only posts delayed work, so the toast is shown before any process is killed.
        restartApp();
        ToastUtils2.showToast(this, "重启中...", Toast.LENGTH_SHORT);
    }

    /**
     * Runs as two 200 ms steps on the main handler. First, every other process of this package is
     * killed, meaning those whose name equals the package or starts with the package plus ':',
     * with this process skipped by pid. After another 200 ms, the launch intent is started with
     * CLEAR_TOP, this activity finishes, and this process is killed last, because nothing after
     * killProcess runs.
     */
    private void restartApp() {
        final Handler handler = MainThreadHandler.getHandler();
        final int myPid = android.os.Process.myPid();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = ProcessUtils.getRunningAppProcesses((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
                if (appProcesses != null) {
                    String packageName = getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if ((appProcess.processName.equals(packageName) || appProcess.processName.startsWith(packageName + ":")) && appProcess.pid != myPid) {
                            android.os.Process.killProcess(appProcess.pid);
                        }
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = ToolUtils.getLaunchIntentForPackage(CrashPreviewActivity.this, CrashPreviewActivity.this.getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        android.os.Process.killProcess(myPid);
                    }
                }, 200);
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        // Back works in two steps. While focus is elsewhere, it moves focus to the restart button
        // and scrolls the list to its first line. Only when the button already has focus does it
        // close the activity.
        if (restartButton != null && !restartButton.hasFocus()) {
            restartButton.requestFocus();
            if (logRecycler != null) {
                logRecycler.scrollToPosition(0);
            }
        } else {
            super.onBackPressed();
        }
    }
}
