package com.meldelix.sdk.mobileads.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public method looked up by name and parameter types.
 */
public class ReflectionMethod {
    private final Method mMethod;

    public ReflectionMethod(Class cls, String name, Class... parameterTypes) throws NoSuchMethodException {
        mMethod = cls.getMethod(name, parameterTypes);
    }

    /**
     * Calls the method on the target, or statically when the target is null. A failure of the call
     * comes back as a RuntimeException.
     */
    public Object invokeObject(Object target, Object... args) {
        try {
            return mMethod.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
