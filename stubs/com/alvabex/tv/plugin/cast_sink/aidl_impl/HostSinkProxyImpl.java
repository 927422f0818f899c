/* Stand-in for the cast sink's host proxy (com.alvabex.tv.plugin.cast_sink, a plugin's class that SinkServiceProxy hands to the apps that bind it): a plain Binder; the cast sink behind it is not rebuilt. */
package com.alvabex.tv.plugin.cast_sink.aidl_impl;

import android.os.Binder;

public class HostSinkProxyImpl extends Binder {
}
