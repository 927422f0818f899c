package com.alvabex.android.tv.log;

/**
 * A log writer handed in by the business plugin; LoggerWriterAdapter forwards Logger output to it.
 */
public interface ILoggerWriterWrapper {

    void logV(String tag, String message);

    void logV(String tag, String message, Throwable throwable);

    void logD(String tag, String message);

    void logD(String tag, String message, Throwable throwable);

    void logI(String tag, String message);

    void logI(String tag, String message, Throwable throwable);

    void logW(String tag, String message);

    void logW(String tag, String message, Throwable throwable);

    void logK(String tag, String message);

    void logE(String tag, String message);

    void logE(String tag, String message, Throwable throwable);
}
