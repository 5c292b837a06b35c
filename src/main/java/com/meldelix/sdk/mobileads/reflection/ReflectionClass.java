/*
 * Looks a class up with Class.forName, which also initializes it, and turns a
 * ClassNotFoundException into a debug log and a null result.
 */
package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Loads a class by name, for classes that may be missing from the build.
 */
public class ReflectionClass {
    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    /**
     * @return the class, or null when it is not there.
     */
    public static Class load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            AdLog.d(LOG_TAG, className + " not found");
            return null;
        }
    }
}
