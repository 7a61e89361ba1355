/* Stand-in for the maker's ThreadLocalUtils (not available here): one value held per thread. */
package com.yh.saas.common.support.util;

public class ThreadLocalUtils {

    private static final ThreadLocal<Object> VALUE = new ThreadLocal<>();

    private ThreadLocalUtils() {
    }

    public static void set(Object value) {
        VALUE.set(value);
    }

    public static void remove() {
        VALUE.remove();
    }

}
