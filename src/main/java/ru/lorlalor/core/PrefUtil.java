/*
 * Reads and writes values in one private SharedPreferences file named by Constants.APP_PREF_TAG,
 * always opened through the application context. Objects are stored as JSON under their class's
 * fully qualified name, so each class holds at most one saved instance, while strings, ints and
 * booleans use caller-given keys. Every write uses apply(), which updates memory at once and
 * writes to disk in the background.
 */
package ru.lorlalor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class PrefUtil {
    /**
     * The strategy returns false for every field and class, so it adds no exclusions beyond Gson's
     * defaults.
     */
    public static final Gson gson = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    private PrefUtil() {
        throw new AssertionError();
    }

    @Nullable
    public static <T> T getPojo(@NonNull Context context, @NonNull Class<T> classOfT) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        String name = classOfT.getName();
        String json = sPref.getString(name, null);
        // A missing key or an empty string both give null; otherwise the JSON is decoded as
        // classOfT.
        return (json == null || json.isEmpty()) ? null : gson.fromJson(json, classOfT);
    }

    public static void setPojo(@NonNull Context context, @NonNull Class claz, @Nullable Object pojo) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        // A null pojo becomes the JSON text "null", which getPojo later decodes back to null.
        String str = gson.toJson(pojo, claz);
        String name = claz.getName();
        sPref.edit().putString(name, str).apply();
    }

    public static String getStr(@NonNull Context context, @NonNull String name) {
        // Returns null when the key is absent.
        return context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE).getString(name, null);
    }

    public static void setStr(@NonNull Context context, @NonNull String name, String val) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        sPref.edit().putString(name, val).apply();
    }

    public static int getInt(@NonNull Context context, @NonNull String name) {
        // Absent keys give -1, so a stored -1 cannot be told apart from no value.
        return context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE).getInt(name, -1);
    }

    public static void setInt(@NonNull Context context, @NonNull String name, int val) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        sPref.edit().putInt(name, val).apply();
    }

    public static boolean getBoolean(@NonNull Context context, @NonNull String name) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        // Absent keys give false.
        return sPref.getBoolean(name, false);
    }

    public static void setBoolean(@NonNull Context context, @NonNull String name, boolean val) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(name, val).apply();
    }

    public static boolean isAppPreview(Context context) {
        // Reads the same flag that getBoolean would read for Constants.APP_PREF_IS_PREVIEW,
        // defaulting to false.
        return context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE).getBoolean(Constants.APP_PREF_IS_PREVIEW, false);
    }

    public static void setAppPreview(Context context, boolean is) {
        SharedPreferences sPref = context.getApplicationContext().getSharedPreferences(Constants.APP_PREF_TAG, Context.MODE_PRIVATE);
        sPref.edit().putBoolean(Constants.APP_PREF_IS_PREVIEW, is).apply();
    }
}
