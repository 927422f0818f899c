/* Stand-in for the outside SDK annotation com.bytedance.retrofit2.http.FormUrlEncoded (marks a method whose @FieldMap fields go out as an urlencoded body); this stand-in's Retrofit proxy sends such fields so with or without it. */
package com.bytedance.retrofit2.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FormUrlEncoded {
}
