package com.ralnotor.troposphere.utils;

import android.util.Log;

import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands app messages to the methods of the observers registered for them.
 */
public class NotificationCenter {

    public static class AppMessage {
        public final Map<String, Object> extra;

        AppMessage(Map<String, Object> extra) {
            this.extra = extra;
        }
    }

    private static final HashMap<String, ArrayList<Object[]>> observers = new HashMap<>();

    /**
     * Calls the observer's public method of that name, which takes an AppMessage or nothing, for
     * each message of that name.
     */
    public static void addObserver(Object observer, String message, String methodName) {
        Method method;
        try {
            method = observer.getClass().getMethod(methodName, AppMessage.class);
        } catch (NoSuchMethodException e) {
            try {
                method = observer.getClass().getMethod(methodName);
            } catch (NoSuchMethodException missing) {
                throw new IllegalArgumentException(missing);
            }
        }
        ArrayList<Object[]> list = observers.get(message);
        if (list == null) observers.put(message, list = new ArrayList<>());
        list.add(new Object[]{observer, method});
    }

    /**
     * Registers the observer's methods annotated with {@link NotificationMethod}.
     */
    public static void addObserver(Object observer) {
        for (Method method : observer.getClass().getMethods()) {
            NotificationMethod annotation = method.getAnnotation(NotificationMethod.class);
            if (annotation == null) continue;
            for (String message : annotation.messages()) {
                addObserver(observer, message, method.getName());
            }
        }
    }

    public static void removeObserver(Object observer) {
        for (ArrayList<Object[]> list : observers.values()) {
            list.removeIf(entry -> entry[0] == observer);
        }
    }

    public static void post(String message, Map<String, Object> extra) {
        ArrayList<Object[]> list = observers.get(message);
        if (list == null) return;
        AppMessage appMessage = new AppMessage(extra == null ? new HashMap<>() : extra);
        for (Object[] entry : new ArrayList<>(list)) {
            Method method = (Method) entry[1];
            try {
                if (method.getParameterTypes().length == 0) method.invoke(entry[0]);
                else method.invoke(entry[0], appMessage);
            } catch (ReflectiveOperationException e) {
                Log.e("NotificationCenter", message, e);
            }
        }
    }
}
