/* Stand-in for the outside SDK annotation com.bytedance.retrofit2.http.Streaming (the response body is handed over as a live stream, not buffered); read by this stand-in's Retrofit proxy. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Streaming {
}
