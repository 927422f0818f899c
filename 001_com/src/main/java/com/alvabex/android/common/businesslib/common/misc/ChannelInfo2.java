package com.alvabex.android.common.businesslib.common.misc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Channel config of the build, such as meta_umeng_channel and release_build, read from the app's
 * assets/ss.properties (the file the host TvApplication reads too). The file is read once, by init
 * or by the first getString; if it cannot be read, every key gives its default.
 */
public class ChannelInfo2 {
    private static volatile ChannelInfo2 instance;

    private final Context context;
    private Properties properties;

    /**
     * During Application.attachBaseContext the application context is still null; the given
     * context is kept then.
     */
    private ChannelInfo2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ChannelInfo2 getInstance(Context context) {
        if (instance == null) {
            synchronized (ChannelInfo2.class) {
                if (instance == null) {
                    instance = new ChannelInfo2(context);
                }
            }
        }
        return instance;
    }

    /**
     * The same instance as getInstance.
     */
    public static ChannelInfo2 get(Context context) {
        return getInstance(context);
    }

    public synchronized void init(Context context) {
        if (properties != null) {
            return;
        }
        properties = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open("ss.properties");
            properties.load(is);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public String getString(String key, String defValue) {
        init(context);
        return properties.getProperty(key, defValue);
    }
}
