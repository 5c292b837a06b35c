/*
 * Small static helpers that trim paths and read whole text files from assets or raw resources into
 * a string. All readers are closed through one shared method.
 */
package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ZMobileAdUtils {

    private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();

    public static String basename(String str) {
        if (str == null) {
            return null;
        }
        // Strips everything up to the last separator unless that separator is the final character.
        // "a/b/c.txt" gives "c.txt", while "a/b/" and names with no separator come back unchanged.
        int index = str.lastIndexOf(File.separator);
        if (index != -1 && index != str.length()-1) {
            str = str.substring(index+1);
        }
        return str;
    }

    protected static void close(Closeable closable) {
        // disconnect buffered reader
        try {
            if (closable != null) {
                closable.close();
            }
        } catch (IOException ioex) {
            // Close failures are swallowed, and they are logged only while logging is enabled.
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + ioex);
            }
        }
    }

    public static String getBaseUrl(String urlStr) {
        // Keeps everything through the last slash, so "a/b/c.png" gives "a/b/". With no slash the
        // index is -1 and the substring ends at 0.
        return urlStr.substring(0, (urlStr.lastIndexOf("/") + 1));
    }

    public static String readAssetTextFile(Context context, String fileName) {
        // open asset file
        String result = null;
        if (fileName == null) {
            AdLog.e(LOG_TAG, "fileName specified is null!");
            return result;
        }

        InputStream inputStream = null;
        BufferedReader reader = null;
        AssetManager am = context.getAssets();
        try {
            inputStream = am.open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
        } catch (IOException ioex) {
            AdLog.e(LOG_TAG, "InputStream is invalid!");
        }

        // Returns null when the asset could not be opened; that error has already been logged.
        if (reader == null) {
            return result;
        }

        // The finally block closes the reader, and the stream with it, even if reading throws.
        try {
            result = readRawTextFile(reader);
        } finally {
            // disconnect buffered reader
            close(reader);
        }
        return result;
    }

    public static String readRawTextFile(Context context, int fileResourceId) {

        // open raw file
        InputStream inputStream = context.getResources().openRawResource(fileResourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String result = null;
        try {
            result = readRawTextFile(reader);
        } finally {
            // disconnect buffered reader
            close(reader);
        }
        return result;
    }

    protected static String readRawTextFile(BufferedReader reader) {
        // append the content
        try {
            StringBuilder textBuilder = new StringBuilder();
            String line;
            // A newline follows every line, including the last, so the lines a and b read back as
            // a, newline, b, newline. A read error discards any partial text and returns null.
            while((line = reader.readLine()) != null){
                textBuilder.append(line);
                textBuilder.append('\n');
            }
            return textBuilder.toString();
        } catch (IOException ioex) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "could not read raw text file:" + ioex);
            }
            return null;
        }
    }
}
