/* Stand-in for the outside SDK interface com.bytedance.retrofit2.CallAdapter (turns a Call into another return type of a service method); only the members this project implements, plus the factory Retrofit asks. */
package com.bytedance.retrofit2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public interface CallAdapter<T> {
    /** Type the response body is converted to. */
    Type responseType();

    <R> T adapt(Call<R> call);

    abstract class Factory {
        /** Adapter for a service method's return type, or null if this factory does not handle it. */
        public abstract CallAdapter<?> get(Type returnType, Annotation[] annotations, Retrofit retrofit);
    }
}
