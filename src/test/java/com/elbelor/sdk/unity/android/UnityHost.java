/*
 * Replays a file of calls against VPUnityBinder.gInstance inside Robolectric, so the binder can be
 * driven without Unity. run() makes a built activity Unity's current activity and sends Android
 * log output to System.out. For each non-blank line, findMethod picks a public method by name and
 * argument count, and toParameter turns each JSON element into that parameter's type. A call that
 * throws is reported, and the replay goes on with the next line.
 */
package com.elbelor.sdk.unity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Plays Unity's part: makes a Robolectric activity Unity's current activity, then calls
 * VPUnityBinder.gInstance's public methods from a file of calls, one JSON array a line (the
 * method name, then its arguments). Unity's messages and Android's log go to standard output.
 * Started by: mvn -q test -Dtest=UnityHost -Dcalls=example/session.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowLog.stream = System.out;

        // The path comes from the system property calls. Without it, getProperty gives null and
        // run fails before any call is made.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            try {
                JSONArray call = new JSONArray(line);
                String name = call.getString(0);
                // Overloads are told apart only by argument count. The first public method with
                // that name and count is the one used.
                Method method = findMethod(name, call.length() - 1);
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // JSON element i + 1 fills parameter i, because element 0 is the method name.
                    // For example, ["trackEventDouble","score",1.5] becomes ("score", 1.5).
                    args[i] = toParameter(types[i], call, i + 1, activity);
                }
                Object result = method.invoke(VPUnityBinder.gInstance, args);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + result);
                }
            } catch (InvocationTargetException e) {
                // An InvocationTargetException means the binder method itself threw, so its cause
                // is printed. Any other exception means the line could not be turned into a call.
                System.out.println(line + " failed: " + e.getCause());
            } catch (Exception e) {
                System.out.println(line + " cannot be called: " + e);
            }
            // Running the main looper here lets work that the call posted to the UI thread finish,
            // and print, before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Method findMethod(String name, int argumentCount) throws NoSuchMethodException {
        for (Method method : VPUnityBinder.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + argumentCount + " arguments");
    }

    private static Object toParameter(Class<?> type, JSONArray call, int index, Activity activity) throws Exception {
        // These parameters take the host activity, not JSON. The line must still hold a
        // placeholder element at this position, because findMethod counts it.
        if (type == Activity.class || type == Context.class) {
            return activity;
        } else if (type == int.class) {
            return call.getInt(index);
        } else if (type == double.class) {
            return call.getDouble(index);
        } else if (type == boolean.class) {
            return call.getBoolean(index);
        } else if (type == long[].class) {
            JSONArray values = call.getJSONArray(index);
            long[] pattern = new long[values.length()];
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = values.getLong(i);
            }
            return pattern;
        } else if (type == Bundle.class) {
            JSONObject values = call.getJSONObject(index);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, values.getString(key));
            }
            return bundle;
        } else if (type == String.class) {
            // isNull is checked first so that a JSON null reaches the binder as a Java null.
            return call.isNull(index) ? null : call.getString(index);
        }
        // Any other parameter type ends the line here; run reports it as cannot be called.
        throw new IllegalArgumentException("no Unity value for " + type.getSimpleName());
    }
}
