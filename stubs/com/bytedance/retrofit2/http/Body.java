/* Stand-in for the outside SDK annotation com.bytedance.retrofit2.http.Body (the request body: a TypedOutput, or an object the gson converter writes); read by this stand-in's Retrofit proxy. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Body {
}
