package com.bytedance.module.container;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Builds the stand-in for a service nobody registered: a proxy of the given interfaces whose
 * methods do nothing and return the default value of their return type (null, 0 or false).
 */
public class ServiceFactory {

    private static final InvocationHandler NO_OP = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Class<?> type = method.getReturnType();
            if (type.isPrimitive() && type != void.class) {
                // the single element of a new primitive array is that type's default
                return Array.get(Array.newInstance(type, 1), 0);
            }
            return null;
        }
    };

    public static <T> T create(Class<?>[] interfaces) {
        return (T) Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, NO_OP);
    }
}
