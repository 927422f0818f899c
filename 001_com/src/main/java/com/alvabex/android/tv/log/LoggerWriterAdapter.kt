/*
 * Forwards every level of the Logger.ILogWritter callbacks to an ILoggerWriterWrapper, so log
 * output goes to that wrapper instead of the default writer.
 */
package com.alvabex.android.tv.log

import com.bytedance.common.utility.Logger

/**
 * 日志适配器，继承 Logger.ILogWritter，并将日志交由 xlog 实例处理
 */
class LoggerWriterAdapter(private val xlog: ILoggerWriterWrapper) : Logger.ILogWritter() {

    /**
     * Each override passes tag, message and throwable through unchanged, nulls included; no
     * filtering or formatting happens in this class.
     */
    override fun logV(tag: String?, message: String?) {
        xlog.logV(tag, message)
    }

    override fun logV(tag: String?, message: String?, throwable: Throwable?) {
        xlog.logV(tag, message, throwable)
    }

    override fun logD(tag: String?, message: String?) {
        xlog.logD(tag, message)
    }

    override fun logD(tag: String?, message: String?, throwable: Throwable?) {
        xlog.logD(tag, message, throwable)
    }

    override fun logI(tag: String?, message: String?) {
        xlog.logI(tag, message)
    }

    override fun logI(tag: String?, message: String?, throwable: Throwable?) {
        xlog.logI(tag, message, throwable)
    }

    override fun logW(tag: String?, message: String?) {
        xlog.logW(tag, message)
    }

    override fun logW(tag: String?, message: String?, throwable: Throwable?) {
        xlog.logW(tag, message, throwable)
    }

    /**
     * Only the two-argument logK is overridden in this class.
     */
    override fun logK(tag: String?, message: String?) {
        xlog.logK(tag, message)
    }

    override fun logE(tag: String?, message: String?) {
        xlog.logE(tag, message)
    }

    override fun logE(tag: String?, message: String?, throwable: Throwable?) {
        xlog.logE(tag, message, throwable)
    }
}
