/*
 * Reads and writes one named SharedPreferences file on AsyncTask background threads, handing the
 * editor or the preferences to a writer or reader the caller supplies. Saves and loads return at
 * once while no name is set, so setMiscConfigName must run first. A new save asks an unfinished
 * earlier save to cancel, and loads do the same. Both task bodies lock on the name string, so a
 * read and a write against the same name do not overlap.
 */
package com.alvabex.android.foundation.download.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bytedance.common.utility.concurrent.AsyncTaskUtils;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.pluto.Pluto;

public class MiscConfigStore {

    /**
     * Called on the background thread; its edits are applied once after it returns.
     */
    public interface PrefsWriter {
        public void write(SharedPreferences.Editor editor);
    }

    public interface PrefsReader {
        public void read(SharedPreferences sp);
    }

    public static void setMiscConfigName(String name){
        miscConfigName = name;
    }

    static String miscConfigName;

    private static AsyncTask<Void, Integer, Void> saveTask;

    public static void saveMiscConfig(Context context, final PrefsWriter writer) {
        if(TextUtils.isEmpty(miscConfigName))
            return;
        // Cancelling an earlier save that has not started yet drops it in favour of this newer
        // write.
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED) {
            saveTask.cancel(true);
        }
        final Context appContext = context.getApplicationContext();
        try {
            saveTask = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (miscConfigName) {

                        SharedPreferences sp = Pluto.getSharedPreferences(appContext,miscConfigName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();

                        if (writer != null) {
                            writer.write(editor);
                        }

                        // apply runs after the writer, even when the writer is null.
                        SharedPrefsEditorCompat.apply(editor);

                        return null;
                    }
                }
            };

            AsyncTaskUtils.executeAsyncTask(saveTask);
        } catch (Throwable t) {
        }
    }

    private static AsyncTask<Void, Integer, Void> loadTask;

    public static void loadMiscConfig(final Context context, final PrefsReader reader) {
        if(TextUtils.isEmpty(miscConfigName))
            return;
        // As with saves, a newer load replaces any earlier load that has not finished.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        try {
            loadTask = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (miscConfigName) {
                        SharedPreferences sp = Pluto.getSharedPreferences(context,miscConfigName, Context.MODE_PRIVATE);

                        if (reader != null) {
                            reader.read(sp);
                        }

                        return null;
                    }
                }
            };

            AsyncTaskUtils.executeAsyncTask(loadTask);
        } catch (Throwable t) {

        }
    }
}
