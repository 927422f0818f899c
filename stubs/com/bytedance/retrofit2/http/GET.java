/* Stand-in for the outside SDK annotation com.bytedance.retrofit2.http.GET (HTTP GET; value is a path relative to the base URL); read by this stand-in's Retrofit proxy. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GET {
    String value() default "";
}
