/*
 * Resolves a method once with Class.getMethod, which finds only public methods, inherited ones
 * included, and throws NoSuchMethodException from the constructor when none matches. invokeObject
 * then calls it any number of times.
 */
package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public method looked up by name and parameter types.
 */
public class ReflectionMethod {
    private static final String LOG_TAG = ReflectionMethod.class.getSimpleName();
    private final Method mMethod;

    public ReflectionMethod(Class cls, String name, Class... parameterTypes) throws NoSuchMethodException {
        mMethod = cls.getMethod(name, parameterTypes);
    }

    /**
     * Calls the method on the target, or statically when the target is null. A failed call is
     * logged and gives null, as callers treat a null result as no result.
     */
    public Object invokeObject(Object target, Object... args) {
        try {
            // A void method also returns null here, so a null result does not tell a void call
            // from a failed one.
            return mMethod.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            AdLog.e(LOG_TAG, "Calling " + mMethod.getName() + " failed", e);
            return null;
        }
    }
}
