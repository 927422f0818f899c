package app.zentezo;

import android.content.Context;
import android.os.Build;
import android.system.Os;

public class LibLoader {
    /**
     * Marks a source of native libraries.
     */
    public interface LibSource {}

    public interface LibMarker {}

    public interface LoadCallback {
        void onSuccess();
        void onFailure(Throwable error);
    }

    /**
     * Loads a single library with the provided name.
     *
     * @param context           The context to use
     * @param library           The library to load
     */
    public static void loadLibrary(Context context, String library) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Os.setenv("" /* name */, "" /* value */, true /* overwrite */);
            } catch (Exception e) {

            }
        }

        new LoaderInstance(new DefaultLibraryLoader(), new NativeLibExtractor()).loadLibrary(context, library, null, null);
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
