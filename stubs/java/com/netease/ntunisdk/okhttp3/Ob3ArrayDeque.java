package com.netease.ntunisdk.okhttp3;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

import okhttp3.Request;

/**
 * Stand-in for the shaded OkHttp add-on of the UniSDK: the queue of waiting calls that DownloadClient puts
 * into OkHttp's Dispatcher (field readyAsyncCalls). Calls are kept in the order of the request's Short
 * priority tag, higher first; calls of equal priority keep their arrival order.
 */
public class Ob3ArrayDeque<E> extends LinkedList<E> {

    public static <T> Ob3ArrayDeque<T> newAsyncCallInstance() {
        return new Ob3ArrayDeque<>();
    }

    @Override
    public boolean add(E e) {
        short p = priority(e);
        ListIterator<E> it = listIterator();
        while (it.hasNext()) {
            if (priority(it.next()) < p) {
                it.previous();
                it.add(e);
                return true;
            }
        }
        addLast(e);
        return true;
    }

    private static short priority(Object asyncCall) {
        try {
            Method request = asyncCall.getClass().getDeclaredMethod("request");
            request.setAccessible(true);
            Short tag = ((Request) request.invoke(asyncCall)).tag(Short.class);
            return null == tag ? 0 : tag;
        } catch (Exception e) {
            return 0;
        }
    }
}
