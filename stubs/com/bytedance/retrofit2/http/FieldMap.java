/* Stand-in for the outside SDK annotation com.bytedance.retrofit2.http.FieldMap (a map of form fields sent as an urlencoded body); read by this stand-in's Retrofit proxy. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface FieldMap {
}
