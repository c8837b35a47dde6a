package com.obsalia.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibraryBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: does Unity's part under Robolectric, and no more. It builds DreamUnityPlayerActivity
 * as Unity's main activity and a NativeLibraryBridge, then calls methods by name with string
 * arguments, as AndroidJavaObject.Call does, and prints every message Unity receives. A name with
 * a class before it, such as RoyalVideo.open, calls that class's static method.
 *
 * mvn -q test -Dtest=UnityExample -Dcalls="initialize NativeBridge 1 true; queryInventory coins,gems"
 *
 * Arguments are split at spaces ("double quotes" keep one with spaces); String[] and int[] are
 * comma-separated. A Context parameter gets the activity and a Surface parameter a new surface,
 * without an argument. -Dseconds=N lets N more seconds pass after the last call.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private static final List<String> TAGS = Arrays.asList("Unity", "RoyalVideo", "TikTokBusinessSdk", "HelpshiftUnity");
    private static final String[] STATIC_CLASSES = {
            "com.obsalia.royal.video.RoyalVideo", "com.obsalia.library.tiktok.TikTokEventsBridge"};

    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
        NativeLibraryBridge bridge = new NativeLibraryBridge();
        for (String call : System.getProperty("calls", "").split(";")) {
            List<String> words = split(call);
            if (words.isEmpty()) continue;
            System.out.println("> " + call.trim());
            String name = words.remove(0);
            Object target = bridge;
            Class<?> type = NativeLibraryBridge.class;
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                target = null;
                type = staticClass(name.substring(0, dot));
                name = name.substring(dot + 1);
            }
            Method method = find(type, name, words.size());
            Object[] args = convert(method.getParameterTypes(), words, activity);
            Object result = method.invoke(target, args);
            if (method.getReturnType() != void.class) System.out.println("  returns " + result);
            pass(200);
        }
        pass(1000 * Integer.parseInt(System.getProperty("seconds", "0")));
    }

    /** Lets time pass in 10 ms steps, printing what Unity and the stand-ins were handed. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t <= ms; t += 10) {
            ShadowLooper.idleMainLooper();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; printed < logs.size(); printed++) {
                ShadowLog.LogItem item = logs.get(printed);
                if (TAGS.contains(item.tag)) System.out.println("  " + item.tag + ": " + item.msg);
            }
            if (t < ms) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(2);
            }
        }
    }

    private static Class<?> staticClass(String simpleName) throws ClassNotFoundException {
        for (String name : STATIC_CLASSES) {
            if (name.endsWith("." + simpleName)) return Class.forName(name);
        }
        throw new ClassNotFoundException(simpleName);
    }

    /** The method of that name whose parameters, less Context and Surface ones, take count words. */
    private static Method find(Class<?> type, String name, int count) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getDeclaringClass() == Object.class) continue;
            if ((method.getModifiers() & Modifier.STATIC) == 0 && type != NativeLibraryBridge.class) continue;
            int wanted = 0;
            for (Class<?> p : method.getParameterTypes()) {
                if (p != Context.class && p != Surface.class) wanted++;
            }
            if (wanted == count) return method;
        }
        throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + count + " arguments");
    }

    private static Object[] convert(Class<?>[] types, List<String> words, Activity activity) {
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> p = types[i];
            if (p == Context.class) { args[i] = activity; continue; }
            if (p == Surface.class) { args[i] = new Surface(new SurfaceTexture(0)); continue; }
            String word = words.get(next++);
            if (p == int.class) args[i] = Integer.parseInt(word);
            else if (p == long.class) args[i] = Long.parseLong(word);
            else if (p == float.class) args[i] = Float.parseFloat(word);
            else if (p == double.class) args[i] = Double.parseDouble(word);
            else if (p == boolean.class) args[i] = Boolean.parseBoolean(word);
            else if (p == String[].class) args[i] = word.split(",");
            else if (p == int[].class) args[i] = Arrays.stream(word.split(",")).mapToInt(Integer::parseInt).toArray();
            else args[i] = word;
        }
        return args;
    }

    private static List<String> split(String call) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(call);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        return words;
    }
}
